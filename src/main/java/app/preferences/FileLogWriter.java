package app.preferences;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FileLogWriter {

    public final Lock lock = new ReentrantLock();
    public File file;

    /**
     * Appends at most limit queued lines; the rest stay in the queue for a later call. Does
     * nothing when no file is set.
     */
    public void flushLines(Queue<String> lines, int limit) throws IOException {
        if (lines == null || lines.isEmpty()) {
            return;
        }
        lock.lock();
        try {
            if (file != null) {
                BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
                try {
                    int count = 0;
                    String line;
                    while (count < limit && (line = lines.poll()) != null) {
                        bw.write(line);
                        bw.newLine();
                        count++;
                    }
                } finally {
                    // A close error means buffered lines did not reach the file (e.g. a full disk);
                    // it goes to the caller, and the outer finally still releases the lock.
                    bw.close();
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
