/*
 * Logging contract with two calls: one for errors that carry a throwable, one for plain
 * information.
 */
package app.account;

public interface LogWriter {
    void logError(String message, Throwable throwable);

    void logInfo(String message);
}
