/*
 * Shared zero-length String array, so callers need not allocate one.
 */
package app.cache.sqlstore;

public class EmptyStringArrays {
    public static final String[] EMPTY = new String[0];
}
