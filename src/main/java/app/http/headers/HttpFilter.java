/*
 * Declares an empty interface with no methods or constants.
 */
package app.http.headers;

public interface HttpFilter {
}
