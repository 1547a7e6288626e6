package app.core.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Whole-file reads, writes and copies.
 */
public final class FileReaders {
	/** One kilobyte. */
	public static final BigInteger SIZE_UNIT = BigInteger.valueOf(1024);

	private FileReaders() {
	}

	/** Opens the file for writing, creating its parent folders first. */
	public static FileOutputStream openForWrite(File file, boolean append) throws IOException {
		File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
			throw new IOException("Directory '" + parent + "' could not be created");
		}
		return new FileOutputStream(file, append);
	}

	public static byte[] readBytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static void writeBytes(File file, byte[] data) throws IOException {
		FileOutputStream out = openForWrite(file, false);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public static void writeString(File file, String data) throws IOException {
		writeBytes(file, data.getBytes(StandardCharsets.UTF_8));
	}

	public static void copyFile(File src, File dest) throws IOException {
		File parent = dest.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Deletes the folder with everything in it. */
	public static void deleteDirectory(File dir) throws IOException {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					deleteDirectory(child);
				} else if (!child.delete()) {
					throw new IOException("Unable to delete file: " + child);
				}
			}
		}
		if (!dir.delete()) {
			throw new IOException("Unable to delete directory " + dir);
		}
	}
}
