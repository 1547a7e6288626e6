package app.cache.files;

/**
 * Wrapper for DirectoryReader handle to simulate opaque pointer-based handle
 */
public interface ReaderHandle
{
}
