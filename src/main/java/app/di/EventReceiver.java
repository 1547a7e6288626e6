package app.di;

/**
 * Accepts untyped events and reports the current value.
 */
public interface EventReceiver {
    void handle(Object event);

    Object current();
}
