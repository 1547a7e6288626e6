package app.agent.marker;

/**
 * An interface implemented by objects that require just to be "marked".
 *
 */
public interface Marker {
}
