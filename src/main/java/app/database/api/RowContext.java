package app.database.api;

/**
 * Marker passed to filters; it declares no methods of its own.
 */
public interface RowContext {
}
