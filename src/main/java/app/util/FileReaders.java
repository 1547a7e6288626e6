package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import app.cache.common.io.StreamUtils;

/**
 * File helpers of the config, agent and problem-report code: whole-file reads and writes, copies
 * and directory handling. Every failure is an IOException for the caller.
 */
public final class FileReaders {

    /** One kilobyte, the unit file sizes are counted in. */
    public static final BigInteger SIZE_UNIT = BigInteger.valueOf(1024);

    private FileReaders() {
    }

    public static FileOutputStream openForWrite(File file, boolean append) throws FileNotFoundException {
        return new FileOutputStream(file, append);
    }

    /** Replaces the file's contents. */
    public static void writeBytes(File file, byte[] data) throws IOException {
        OutputStream out = openForWrite(file, false);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** Replaces the file's contents with the UTF-8 bytes of the text. */
    public static void writeString(File file, String text) throws IOException {
        writeBytes(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] readBytes(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            StreamUtils.copy(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Copies source over destination. */
    public static void copyFile(File source, File destination) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = openForWrite(destination, false);
            try {
                StreamUtils.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Creates the directory and its parents; fails when it is still missing afterwards. */
    public static void createDirectory(File directory) throws IOException {
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Unable to create directory " + directory);
        }
    }

    /** Deletes the directory with everything under it. */
    public static void deleteDirectory(File directory) throws IOException {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else if (!child.delete()) {
                    throw new IOException("Unable to delete " + child);
                }
            }
        }
        if (!directory.delete() && directory.exists()) {
            throw new IOException("Unable to delete " + directory);
        }
    }
}
