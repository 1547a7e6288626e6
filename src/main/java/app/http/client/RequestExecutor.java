/*
 * Marker interface with no methods, implemented by HttpRequestSender.
 */
package app.http.client;

public interface RequestExecutor {
}
