/*
 * Declares no members, so implementing it only tags a type.
 */
package app.cache.manager;

public interface ValroVoMarker {
}
