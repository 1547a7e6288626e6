/*
 * Holds two compression helpers: one writes a list of files into a zip archive on disk, the other
 * gzips a string in memory. The zip helper carries on past per-file failures depending on
 * skipInvalid. Its finally blocks close each input and the archive stream even when an exception
 * leaves early.
 */
package app.util;

import com.velledex.utilities.logging.MoboLogger;

import app.cache.common.io.StreamUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;

/**
 * This class offers static utilities methods related to zip functionality.
 */
public class ZipUtil {
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ZipUtil.class.getName());

    /**
     * Zip a list of files.
     *
     * @param zipFile zip file to create
     * @param fileList The list of the paths of the files that have to be added to the zipped file
     * @param skipInvalid Skip entries whose files don't exist or cannot be read
     * @throws IOException
     */
    public static void zipFiles(File zipFile, List<String> fileList, boolean skipInvalid) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));

        try {
            // Each file is opened first. If the open fails with skipInvalid true, the path is
            // logged and skipped before any entry is written; otherwise the exception leaves the
            // method and the partly written archive is closed.
            for (String filePath : fileList) {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(filePath);
                } catch (IOException e) {
                    if (skipInvalid) {
                        LOGGER.warn("Error opening file for read, skipping: " + filePath);
                        continue;
                    } else {
                        throw e;
                    }
                }

                try {
                    // Only the part after the last slash names the entry, so "/data/logs/app.log"
                    // becomes "app.log". Two paths with the same final name make putNextEntry
                    // throw a ZipException for the duplicate entry, which the catch below handles
                    // by skipInvalid.
                    ZipEntry zipEntry = new ZipEntry(filePath.substring(filePath.lastIndexOf("/") + 1));
                    zipEntry.setTime(new File(filePath).lastModified());
                    out.putNextEntry(zipEntry);
                    try {
                        StreamUtils.copy(in, out);
                    } catch (IOException e) {
                        LOGGER.warn("Error reading file, skipping: " + filePath);
                    } finally {
                        out.closeEntry();
                    }
                } catch (IOException e) {
                    if (skipInvalid) {
                        LOGGER.warn("Zip exception: " + e);
                    } else {
                        throw e;
                    }
                }

                finally {
                    // in is non-null here because a failed open has already continued or thrown.
                    in.close();
                }
            }
        } finally {
            out.close();
        }
    }

    public static byte[] gzipCompress(String uncompressedStr) {
        // getBytes uses the platform default charset, so the compressed bytes depend on it.
        byte[] uncompressedBytes = uncompressedStr.getBytes();
        ByteArrayOutputStream rstBao = null;
        GZIPOutputStream zos = null;
        try {
            rstBao = new ByteArrayOutputStream(uncompressedBytes.length);
            zos = new GZIPOutputStream(rstBao);
            zos.write(uncompressedBytes);
            // Closing the gzip stream writes its trailer, which must happen before toByteArray or
            // the result is incomplete.
            zos.close();
            byte[] gzipBytes = rstBao.toByteArray();

            return gzipBytes;
        } catch (IOException ex) {
            throw new RuntimeException("ZipUtil exception zipping data.");
        } finally {
            try {
                if (rstBao != null) {
                    rstBao.close();
                }
                if (zos != null) {
                    zos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
