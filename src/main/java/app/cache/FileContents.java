/*
 * Reads a whole text file into a StringBuilder when constructed, using FileReader's platform
 * default charset, and returns that text from toString. The file is read once, so later changes to
 * it are not seen.
 */
package app.cache;

import com.velledex.utilities.logging.MoboLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.slf4j.Logger;

public class FileContents {

    public final static Logger LOG = MoboLogger.INSTANCE.getLogger(FileContents.class.getName());
    public final StringBuilder contents = new StringBuilder();

    public FileContents(final File file) throws FileNotFoundException, IOException {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(file));
            // Reads chunks of up to 4096 chars and appends only the count actually read. read
            // returns -1 at end of file, which ends the loop, so an empty file leaves contents
            // empty.
            final char[] charBuffer = new char[4096];
            int numChars = reader.read(charBuffer, 0, charBuffer.length);
            while (numChars != -1) {
                contents.append(charBuffer, 0, numChars);
                numChars = reader.read(charBuffer, 0, charBuffer.length);
            }
        } catch (FileNotFoundException fnf) {
            final String msg = fnf.getMessage();
            final String fileBeingUsed = "being used by another process";
            msg.indexOf(fileBeingUsed);
            throw fnf;
        } finally {
            // reader is still null if opening the file failed, so there is nothing to close.
            if (reader != null) {
                reader.close();
            }
        }
    }

    @Override
    public String toString() {
        return contents.toString();
    }
}
