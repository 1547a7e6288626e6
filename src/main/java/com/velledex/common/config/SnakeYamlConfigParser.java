/*
 * Loads a MoboConfig from a YAML file with SnakeYAML, building a new Yaml instance on each call
 * from the constructor and representer returned by the two factory functions, each invoked with
 * null. A FileNotFoundException from opening the file propagates to the caller.
 */
package com.velledex.common.config;

import app.preferences.Transformer;
import app.cache.common.io.StreamUtils;

import java.io.FileNotFoundException;
import java.io.FileReader;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.BaseConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class SnakeYamlConfigParser implements MoboConfigParser {
	private final Transformer<Void, BaseConstructor> makeConstructorFn;
	private final Transformer<Void, Representer>     makeRepresenterFn;

	public SnakeYamlConfigParser(Transformer<Void, BaseConstructor> makeConstructorFn, Transformer<Void, Representer> makeRepresenterFn) {
		this.makeConstructorFn = makeConstructorFn;
		this.makeRepresenterFn = makeRepresenterFn;
	}

	@Override
	public MoboConfig loadMoboConfig(String configurationFilePath) throws FileNotFoundException {
		MoboConfig config = null;

		Yaml yaml = new Yaml(makeConstructorFn.func(null), makeRepresenterFn.func(null));

		FileReader fin = null;

		try {
			fin = new FileReader(configurationFilePath);
			config = yaml.loadAs(fin, MoboConfig.class);
		} finally {
			// Runs on success and on failure, so the reader is released even if parsing throws;
			// fin is still null here if the file could not be opened.
			StreamUtils.closeStream(fin);
		}

		return config;
	}
}
