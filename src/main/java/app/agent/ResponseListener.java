/*
 * Callbacks for the start, completion and failure of an operation, each given an untyped event.
 */
package app.agent;

public interface ResponseListener {

    void onStart(Object event);

    void onDone(Object event);

    void onFailure(Object event);
}
