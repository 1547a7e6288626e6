package com.velledex.common.config;

import java.io.FileNotFoundException;

/**
 * Reads the top-level MoboConfig from a YAML file.
 */
public interface MoboConfigParser {
	MoboConfig loadMoboConfig(String configurationFilePath) throws FileNotFoundException;
}
