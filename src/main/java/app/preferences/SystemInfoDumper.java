package app.preferences;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Writes the stack traces of all live threads to a file, for problem reports.
 */
public class SystemInfoDumper {
    public static void dumpThreads(String path) throws IOException {
        try (PrintWriter out = new PrintWriter(new FileWriter(path))) {
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                Thread thread = entry.getKey();
                out.println("\"" + thread.getName() + "\" state=" + thread.getState());
                for (StackTraceElement element : entry.getValue()) {
                    out.println("\tat " + element);
                }
                out.println();
            }
        }
    }
}
