/*
 * Declares no members; types mark themselves by implementing it.
 */
package app.network.captiveprobe;

public interface TestMarker {
}
