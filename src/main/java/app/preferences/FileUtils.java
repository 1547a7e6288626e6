/*
 * Static helpers for copying one file or the regex-matched files of a folder, deleting a folder
 * tree while counting deleted files, splitting names and extensions, rotating numbered backups,
 * and turning a file's bytes into hex text. copyFile is the shared core: copyFileByPath,
 * copyMatchingFiles and the rotateBackups fallback all go through it. deleteDirectory calls itself
 * for subdirectories. The nested RegexLineReader passes on only the lines of a stream that fully
 * match a pattern, while readFirstLine scans raw bytes for the file's line separator.
 */
package app.preferences;

import com.velledex.utilities.exceptions.NotFoundException;

import app.util.FileReaders;
import app.cache.files.DirectoryLister;
import app.cache.files.ReaderOpener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class FileUtils {
    public static void copyFile(File src, File dest, boolean conditionallyDueToTime) throws IOException {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;

        // Skips only when the destination is strictly newer than the source; equal timestamps
        // still copy, and a false flag always copies.
        if (conditionallyDueToTime && dest.exists() && dest.lastModified() > src.lastModified()) {
            return;
        }

        if (dest.exists() == false) {
            dest.createNewFile(); // create blank target file
        }
        try {
            inputChannel = new FileInputStream(src).getChannel();
            // Opening the output stream truncates any existing destination, so the transfer
            // rewrites it from position 0 for the source's size in bytes.
            outputChannel = new FileOutputStream(dest).getChannel();
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());

        } finally {
            // If opening the destination fails, the already opened source channel is still closed
            // here.
            if (inputChannel != null) {
                inputChannel.close();
            }
            if (outputChannel != null) {
                outputChannel.close();
            }
        }
    }

    /**
     * Copies 'srcPath' to 'destPath' unconditionally.
     */
    public static void copyFileByPath(String srcPath, String destPath) throws IOException {
        copyFile(new File(srcPath), new File(destPath), false);
    }

    /**
     * Returns the count of the files copied.
     */
    public static int copyMatchingFiles(String srcPath, String regexReqExp, String destPath) throws NotFoundException {
        int result = 0;
        File srcParent = new File(srcPath);
        File destParent = new File(destPath);

        // The source must exist and be readable; the destination only has to exist.
        if (srcParent.exists() == false || srcParent.canRead() == false) {
            throw new NotFoundException("Invalid folder: " + srcPath);
        } else if (destParent.exists() == false) {
            throw new NotFoundException("Invalid folder: " + destPath);
        }

        // listFiles returns null when the path is not a directory or an I/O error occurs, which
        // gives a count of 0.
        File[] files = srcParent.listFiles();

        if (files == null) {
            return result;
        }

        // The regex is compiled once and the matcher is reset for each name; an invalid regex
        // throws PatternSyntaxException out of this method.
        Matcher matcher = Pattern.compile(regexReqExp).matcher("");

        for (File file : files) {
            // matches() needs the whole name to match, so "\.log" matches nothing while ".*\.log"
            // matches "a.log"; subdirectories are never copied.
            if (file.isFile() == false || matcher.reset(file.getName()).matches() == false) {
                continue;
            }

            try {
                // Each copy overwrites a same-named destination file; a failed copy is skipped and
                // not counted, so the result can be lower than the number of matches.
                copyFile(file, new File(destParent, file.getName()), false);
                result++;
            } catch (IOException e) {
            }
        }

        return result;
    }

    /**
     * The boolean withDir is exposed here since if dir has subdirectories and files and is asked to be deleted
     * using File.delete() - it doesn't do it.
     */
    public static int deleteDirectory(String dir, final boolean withDir, final ReaderOpener opener) throws NotFoundException, SecurityException {
        File parentPath = new File(dir);

        if (parentPath.exists() == false) {
            return 0;
        } else if (parentPath.isDirectory() == false) {
            throw new NotFoundException("Not a dir: " + dir);
        }

        // An AtomicInteger lets the anonymous filter, which can only capture effectively final
        // locals, add to the count.
        final AtomicInteger counter = new AtomicInteger();

        // The filter serves as a visitor: it deletes each entry it is handed and returns false, so
        // the listing itself keeps nothing.
        new DirectoryLister(parentPath, opener, 0l, false).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    try {
                        // Subdirectories are always deleted with withDir true, so each is removed
                        // once emptied; their file counts add to this one, and their
                        // NotFoundException is ignored.
                        counter.addAndGet(deleteDirectory(pathname.toString(), true, opener));
                    } catch (NotFoundException e) {
                    }
                } else {
                    // Only files that delete actually removed are counted; directories never add
                    // to the total.
                    if (pathname.delete()) {
                        counter.getAndIncrement();
                    }
                }
                return false;
            }
        });

        if (withDir) {
            // The result of delete is ignored, so a directory that still has entries stays in
            // place.
            parentPath.delete();
        }

        return counter.get();
    }


    /**
     * Remove extension, if any, from file name
     *
     * @param f
     * @return filename without extension
     */
    public static String getBaseName(File f) {
        // Find the last '.' in the filename and remove it and anything else after it
        String basename = f.getName();
        // A dot at index 0 or at the end leaves the name unchanged: "archive.tar.gz" gives
        // "archive.tar", while ".profile" and "notes." come back as they are.
        final int lastPeriodPos = basename.lastIndexOf('.');
        if ((lastPeriodPos > 0) && (lastPeriodPos < (basename.length() - 1)) && (lastPeriodPos > basename
                .lastIndexOf(File.separatorChar))) {
            basename = basename.substring(0, lastPeriodPos);
        }
        return basename;
    }


    public static String getExtension(String fileName) throws NotFoundException {
        int dot = fileName.lastIndexOf('.');
        // Names with no dot, only a leading dot, or a trailing dot are rejected: "a.txt" gives
        // "txt", while ".bashrc" and "a." throw NotFoundException.
        if (dot <= 0 || dot >= fileName.length() - 1) {
            throw new NotFoundException("No extension found");
        }
        return fileName.substring(dot + 1, fileName.length());
    }

    /**
     * Returns the file's name without anything from its last '.' on.
     */
    public static String getNameWithoutExtension(File f) {
        String basename = f.getName();
        final int lastPeriodPos = basename.lastIndexOf('.');
        // Unlike getBaseName, any dot counts, so ".profile" gives "" and "notes." gives "notes".
        if (lastPeriodPos != -1) {
            basename = basename.substring(0, lastPeriodPos);
        }
        return basename;
    }

    public static String readFileText(String path) {
        try {
            // Returns HashUtils.toHex of HashUtils.hash over all of the file's bytes, not the
            // file's text; any IOException gives null.
            return HashUtils.toHex(HashUtils.hash(FileReaders.readBytes(new File(path))));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Shifts numbered backups up one slot, working from the highest slot down, and returns how
     * many files were moved or copied; a backupCount of 0 or less does nothing and returns 0.
     */
    public static int rotateBackups(String filePath, int backupCount) {
        int count = 0;
        for (int i = backupCount; i > 0; i--) {
            // Slot i takes slot i-1, and slot 1 takes the base file itself: with backupCount 3,
            // "f.2" goes to "f.3", then "f.1" to "f.2", then "f" to "f.1", so each target has
            // already been moved up before it is replaced.
            String currentPath = (i > 1) ? new StringBuilder(filePath).append(".").append(i - 1).toString() : filePath;
            File src = new File(currentPath);
            // A missing source is skipped and not counted.
            if (src.exists() == false || src.isFile() == false) {
                continue;
            }
            File dest = new File(filePath + "." + i);

            //delete previous shifted backup, if exists
            if ((dest.exists() && dest.delete() == false) || src.renameTo(dest) == false) {
                // fall back to copy, if rename fails
                try {
                    // Reached when an existing target could not be deleted or the rename failed;
                    // the copy overwrites the target but leaves the source in place, and a failed
                    // copy is not counted.
                    copyFileByPath(src.getAbsolutePath(), dest.getAbsolutePath());
                } catch (IOException e) {
                    continue;
                }
            }
            count++;
        }
        return count;
    }

    /**
     * Returns the first line separator found in the file ("\n" or "\r", possibly followed by the other one),
     * or null if the file has none.
     */
    public static String readFirstLine(File file) throws IOException {
        String result = "";
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
        try {
            // Each byte is cast to a char on its own, so the scan is byte by byte; a file with no
            // '\r' or '\n' leaves the result empty and returns null.
            while (bis.available() > 0) {
                char newline = (char) bis.read();
                if (newline == '\n' || newline == '\r') {
                    result += "" + newline;
                    if (bis.available() > 0) {
                        char nextChar = (char) bis.read();
                        // A second separator is kept only if it differs from the first, so "\r\n"
                        // gives two characters but "\n\n" gives "\n"; a second byte that is not a
                        // separator is read and dropped.
                        if (nextChar != newline && (nextChar == '\r' || nextChar == '\n')) {
                            result += "" + nextChar;
                        }
                    }
                    break;
                }
            }
        } finally {
            try {
                bis.close();
            } catch (IOException e) {
            }
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * A BufferedReader whose readLine skips lines that do not fully match the pattern; other read
     * methods are inherited and not filtered.
     */
    public static class RegexLineReader extends BufferedReader {
        /**
         * Stays null after an invalid regex; since the field is public, setting it to null later
         * also makes readLine return null.
         */
        public Pattern pattern = null;


        /**
         * Read only lines matching the regex<br> An invalid regex leaves the pattern null, and readLine then returns
         * null<br><br>
         * <b>Note</b> Self-closing - closing the reader stream will propagate to the enclosed stream
         *
         * @param r_stream the character-input stream to read from
         * @param regex    inclusion pattern
         */
        public RegexLineReader(Reader r_stream, String regex) {
            super(r_stream);
            try {
                pattern = Pattern.compile(regex);
            } catch (PatternSyntaxException e) {
                pattern = null;
            }
        }

        @Override
        public final String readLine() throws IOException {
            String line = null;
            if (pattern != null) {
                Matcher m = null;
                // Reads until a line matches completely or the stream ends, creating one matcher
                // on the first line and resetting it after that: with "ERR.*", the lines "ok" then
                // "ERR 5" return "ERR 5".
                do {
                    line = super.readLine();
                    if (line != null) {
                        if (m == null) {
                            m = pattern.matcher(line);
                        } else {
                            m.reset(line);
                        }
                    }
                } while (line != null && (m.matches() == false));
            }
            return line;
        }
    }
}
