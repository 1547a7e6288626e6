/*
 * Provides assertion checks that log a failed condition as an AssertionError and throw it only
 * when the DEBUG switch is on, plus a writer that dumps every thread's stack to a file. The switch
 * is read once, when the class loads, from the DEBUG environment variable or, if that is absent,
 * the DEBUG system property. check, assertTrue, checkState and assertWithMessage all funnel into
 * checkConditionWithMessage, and writeThreadDump delegates to dumpThreads.
 */
package app.preferences;

import com.velledex.utilities.logging.MoboLogger;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;

import app.util.FileReaders;

public class Assertions {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(Assertions.class.getSimpleName());

    public static boolean DEBUG;

    static {
        // The environment variable wins over the system property: env "false" with property "true"
        // gives DEBUG false, and only a value equal to true ignoring case turns it on.
        String debug = System.getenv("DEBUG");
        if (debug == null) {
            debug = System.getProperty("DEBUG");
        }
        DEBUG = debug != null && debug.equalsIgnoreCase("true");

        String moboAdmin = System.getenv("MOBO_ADMIN");
        if (moboAdmin == null) {
            moboAdmin = System.getProperty("MOBO_ADMIN");
        }
        if (moboAdmin != null) {
            moboAdmin.equalsIgnoreCase("true");
        }

        String isAndroid = System.getenv("ANDROID");
        if (isAndroid == null) {
            isAndroid = System.getProperty("ANDROID");
        }

        if (isAndroid != null) {
            isAndroid.equalsIgnoreCase("true");
        }
    }

    /** Whether assertion failures throw; the same switch as DEBUG. */
    public static boolean enabled = DEBUG;

    public static boolean check(boolean condition) {
        return checkCondition(condition);
    }

    public static boolean assertTrue(boolean condition) {
        return checkCondition(condition);
    }

    public static boolean checkState(boolean condition, String message) {
        return checkConditionWithMessage(condition, message);
    }

    public static boolean assertWithMessage(boolean condition, String message) {
        return checkConditionWithMessage(condition, message);
    }

    public static void writeThreadDump(String fname) throws IOException {
        dumpThreads(fname);
    }

    public static boolean checkCondition(boolean condition) {
        return checkConditionWithMessage(condition, "Condition failed");
    }

    /**
     * Returns true whenever it returns normally: a false condition is logged with the error's
     * stack trace and rethrown only in DEBUG, otherwise execution continues, so the return value
     * cannot tell a failure apart.
     */
    public static boolean checkConditionWithMessage(boolean condition, String message) {
        if (!condition) {
            AssertionError error = new AssertionError(message);
            LOG.error("ASSERTION", error);

            if (DEBUG) {
                throw error;
            }
        }
        return true;
    }

    /**
     * Writes the stack traces of all threads to a file.
     */
    public static void dumpThreads(String fname) throws IOException {
        // A snapshot of every live thread at this call; threads that start or end afterwards are
        // not in it.
        Map<Thread, StackTraceElement[]> m = Thread.getAllStackTraces();
        StringBuilder dump = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> e : m.entrySet()) {
            // Each thread gets a header with id, state and name, followed by one line per stack
            // frame indented by two spaces.
            dump.append("Thread id=").append(e.getKey().getId()).append(" state=").append(e.getKey().getState()).append(" name=").append(e.getKey().getName()).append('\n');
            for (StackTraceElement st : e.getValue()) {
                dump.append("  ").append(st.toString()).append('\n');
            }
        }

        FileReaders.writeString(new File(fname), dump.toString());
    }

}
