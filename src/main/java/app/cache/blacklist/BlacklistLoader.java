/*
 * Replays a blacklist file line by line into a BlacklistDao, resuming part way through when the
 * store's recorded version equals the file's path. processFile skips ahead by the position from
 * OffsetTracker, then hands each line to LineOperation.parse, which yields an AddOperation, a
 * RemoveOperation or null; each operation is applied and the tracker advanced. Only a fully read
 * file resets the tracker and is deleted, so a file that fails mid-read stays on disk.
 */
package app.cache.blacklist;

import com.velledex.cache.domainblacklist.LineType;
import com.velledex.utilities.logging.MoboLogger;

import datausage.store.BlacklistDao;
import app.preferences.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.SQLException;

import org.slf4j.Logger;

/**
 * Loads blacklist files made of "+ " (add) and "- " (remove) lines.
 */
public class BlacklistLoader {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(BlacklistLoader.class.getName());

    public final BlacklistDao manager;
    public final OffsetTracker tracker;

    public BlacklistLoader(OffsetTracker offsetTracker, BlacklistDao manager) {
        this.tracker = offsetTracker;
        this.manager = manager;
    }

    /**
     * Processes one updated file.
     */
    public void processFile(File inputFile) {
        try {
            Reader inputStream = new InputStreamReader(new FileInputStream(inputFile));
            // Resume from the recorded position when continuing the same file.
            if (tracker.store.getVersion().equals(inputFile.toString()) && tracker.getPosition() > 0) {
                try {
                    // Reader.skip counts characters, so the stored position is treated as a
                    // character count from the start of the file.
                    inputStream.skip(tracker.getPosition());
                } catch (IOException e) {
                    // On a failed skip the saved progress is cleared with the same delete("") and
                    // setLastUpdate(0) calls OffsetTracker.reset makes, and reading goes on from
                    // wherever the reader stands.
                    tracker.store.delete("");
                    tracker.store.setLastUpdate(0);
                    logger.warn("Error seeking in file " + inputFile, e);
                }
            }
            tracker.store.delete(inputFile.toString());

            // Only this first line's length is used, added to every line's length when advancing
            // below.
            String comment = FileUtils.readFirstLine(inputFile);
            BufferedReader reader = new BufferedReader(inputStream);
            try {
                int lastLength = (comment == null) ? 0 : comment.length();
                String line;
                while ((line = reader.readLine()) != null) {
                    LineOperation operation = LineOperation.parse(manager, line);
                    if (operation != null) {
                        operation.apply();
                    }
                    // Line terminators are not counted; e.g. a 10-character first line and the
                    // line "+ a,b" pass 15.
                    tracker.advance(lastLength + line.length());
                }
                // Reached only once readLine returns null; unparsable lines never stop the loop
                // because parse returns null instead of throwing.
                tracker.reset();
                inputFile.delete();
            } catch (IOException e) {
                logger.warn("Error reading file " + inputFile, e);
            } catch (SQLException se) {
                logger.warn("Error updating database", se);
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        } catch (IOException e) {
            // Covers errors opening the file or reading its first line, before the loop starts.
            logger.warn("Unable to open file " + inputFile);
        } catch (SQLException se) {
            logger.warn("Error accessing database", se);
        }
    }

    /**
     * Applies a single parsed line
     */
    public static abstract class LineOperation {
        public final BlacklistDao store;
        public final BlacklistLine line;

        public LineOperation(BlacklistDao store, BlacklistLine line) {
            this.store = store;
            this.line = line;
        }

        /**
         * Accepts only lines starting with "+ " or "- " whose rest splits on commas into exactly
         * two parts, else returns null. E.g. "+ a,b" gives key "a", value "b"; "+ a,b,c" and "+
         * a," return null, the latter because split drops the trailing empty string.
         */
        public static LineOperation parse(BlacklistDao store, String line) {
            LineType lineType = null;
            BlacklistLine parsed = null;

            if (line.startsWith("+ ")) {
                lineType = LineType.TYPE_ADD;
            } else if (line.startsWith("- ")) {
                lineType = LineType.TYPE_REMOVE;
            }

            if (lineType != null) {
                String[] parts = line.substring(2).split(",");
                if (parts.length == 2) {
                    parsed = new BlacklistLine(lineType, parts[0], parts[1]);
                }
            }

            if (parsed != null) {
                if (parsed.type == LineType.TYPE_ADD) {
                    return new AddOperation(store, parsed);
                }
                return new RemoveOperation(store, parsed);
            }
            return null;
        }

        public abstract void apply() throws SQLException;
    }

    /**
     * Adds one blacklisted site.
     */
    public static class AddOperation extends LineOperation {
        public AddOperation(BlacklistDao store, BlacklistLine parsed) {
            super(store, parsed);
        }

        @Override
        public void apply() throws SQLException {
            // The store's add receives the value first, then the key.
            this.store.add(this.line.value, this.line.key);
        }
    }

    /**
     * Removes one blacklisted site.
     */
    public static class RemoveOperation extends LineOperation {
        public RemoveOperation(BlacklistDao store, BlacklistLine parsed) {
            super(store, parsed);
        }

        @Override
        public void apply() throws SQLException {
            // A "- " line goes through the store's update call, again value first.
            this.store.update(this.line.value, this.line.key);
        }
    }
}
