package app.network.captiveprobe;

/**
 * Marker interface implemented by {@link RequestRouter}.
 */
public interface RouterListener {
}
