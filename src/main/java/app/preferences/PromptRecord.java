/*
 * Immutable record of a key, a nullable Boolean flag and an int count.
 */
package app.preferences;

public class PromptRecord {
    public final String key;
    public final Boolean flag;
    public final int count;

    public PromptRecord(String key, Boolean flag, int count) {
        this.key = key;
        this.flag = flag;
        this.count = count;
    }
}
