package app.core.support;

import java.io.File;
import java.io.IOException;

/**
 * Merges YAML files in order into one temporary file named after tmpName.
 */
public interface YmlMergeHandler {
	File mergeToFile(String tmpName, String[] files) throws IOException;
}
