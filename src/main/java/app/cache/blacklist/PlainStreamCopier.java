/*
 * Copies a stream unchanged through StreamUtils.copy, returning its count, and closes both streams
 * in finally whether or not the copy succeeds; close errors are swallowed so they never replace
 * the copy's result or exception.
 */
package app.cache.blacklist;

import app.cache.common.io.StreamUtils;
import app.cache.files.StreamCopier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies from an input stream to an output and closes both.
 */
public class PlainStreamCopier implements StreamCopier {
    @Override
    public long copy(InputStream source, OutputStream target) throws IOException {
        try {
            return StreamUtils.copy(source, target);
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
            if (target != null) {
                try {
                    target.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }
}
