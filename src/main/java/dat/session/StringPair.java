/*
 * Holds two strings, each set once by the constructor.
 */
package dat.session;

public class StringPair {
    public final String first;
    public final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
