package app.preferences;

import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import org.junit.Test;

public class FileLogWriterTest {

    /** On a full disk the buffered lines never reach the file: the caller is told, not shown success. */
    @Test
    public void fullDiskIsReportedToTheCaller() {
        FileLogWriter writer = new FileLogWriter();
        writer.file = new File("/dev/full");
        Queue<String> lines = new LinkedList<String>();
        lines.add("stat line");
        assertThrows(IOException.class, () -> writer.flushLines(lines, 10));
    }
}
