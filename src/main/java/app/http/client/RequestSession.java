/*
 * Empty SessionHandle whose constructor accepts a ConnectionTarget and stores nothing.
 */
package app.http.client;

public class RequestSession implements SessionHandle {
    public RequestSession(ConnectionTarget connectionTarget) {
    }
}
