/*
 * Reads directory contents through a native library loaded when the class initializes. The
 * constructor rejects a null directory, opens a native handle for its absolute path, and throws
 * FileNotFoundException when the handle is -1. readNext passes the handle, path and maximum age on
 * each call and returns the native result.
 */
package com.velledex.cacheengine;

import app.util.text.TextBuilders;
import app.cache.files.ReaderHandle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AndroidDirectoryReader implements ReaderHandle {

    public final long handle;
    public final File directory;
    public final long maxAge;

    public AndroidDirectoryReader(File file, Long maxAge) throws IOException {
        if( file==null ) {
            throw new IOException("No directory specified");
        }
        this.handle=openDirectory(file.getAbsolutePath());
        this.directory=file;
        // A null maxAge reaches native code as -1.
        this.maxAge=maxAge==null?-1:maxAge;
        if (this.handle == -1) {
            throw new FileNotFoundException(TextBuilders.concatFile("Unable to read ", file));
        }
    }

    public String readNext(final long[] now) {
        // A private array receives the native time, so the caller's array is written only when it
        // has at least one slot.
        final long[] after = new long[]{0};
        String data=readDirectory(this.handle, directory.getAbsolutePath(), this.maxAge, after);
        // Native side reports seconds; callers get milliseconds
        if( now != null && now.length > 0 ) {
            now[0]=after[0]*1000;
        }
        return data;
    }

    static {
        System.loadLibrary("mobo_prochelper_v1");
    }

    /**
     * Static synchronized, so native calls from every instance are serialized on the class.
     */
    public static synchronized native long openDirectory(String directory);

    public static synchronized native String readDirectory(long handle, String directory, long maxAge, long[] now);

    public static synchronized native void closeDirectory(long handle);
}
