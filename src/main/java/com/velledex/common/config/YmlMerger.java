package com.velledex.common.config;

import app.core.support.YmlMergeHandler;

import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Merges YAML files in order: each later file's mappings go over the earlier ones key by key, at
 * every depth; a later list or plain value replaces the earlier one.
 */
public class YmlMerger implements YmlMergeHandler {
	@Override
	public File mergeToFile(String tmpName, String[] files) throws IOException {
		Map<String, Object> merged = new LinkedHashMap<String, Object>();
		Yaml yaml = new Yaml();
		for (String path : files) {
			try (InputStream in = new FileInputStream(path)) {
				Object doc = yaml.load(in);
				if (doc instanceof Map) {
					merge(merged, (Map<?, ?>) doc);
				} else if (doc != null) {
					throw new IOException("Not a YAML mapping: " + path);
				}
			}
		}
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		File out = new File(MoboPaths.USER_DIR + File.separator + tmpName);
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8)) {
			new Yaml(options).dump(merged, writer);
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	static void merge(Map<String, Object> into, Map<?, ?> over) {
		for (Map.Entry<?, ?> entry : over.entrySet()) {
			String key = String.valueOf(entry.getKey());
			Object base = into.get(key);
			Object value = entry.getValue();
			if (base instanceof Map && value instanceof Map) {
				Map<String, Object> copy = new LinkedHashMap<String, Object>((Map<String, Object>) base);
				merge(copy, (Map<?, ?>) value);
				into.put(key, copy);
			} else {
				into.put(key, value);
			}
		}
	}
}
