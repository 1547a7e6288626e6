/*
 * Wraps any Reader in a BufferedReader and hands out its text line by line; each nextLine call
 * consumes one line and returns null once the text is exhausted.
 */
package app.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads a stored response (status line, then header lines) one line at a time.
 */
public class DatResponseMapper {

    private final BufferedReader reader;

    public DatResponseMapper(Reader reader) {
        this.reader = new BufferedReader(reader);
    }

    /** The next line without its line end, or null at the end of the text. */
    public String nextLine() throws IOException {
        return reader.readLine();
    }
}
