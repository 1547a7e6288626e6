/*
 * Empty marker interface that declares no methods, fields or constants.
 */
package app.network.captiveprobe;

public interface CacheMarker {}
