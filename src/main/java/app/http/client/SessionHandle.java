/*
 * Marker interface with no methods; HttpRequestSender holds one as its session.
 */
package app.http.client;

public interface SessionHandle {
}
