/*
 * Supplies the YAML parser and the YAML merger that MoboConfigInstance uses to build its config.
 */
package com.velledex.common.config;

import app.core.support.YmlMergeHandler;

public interface MoboConfigParserFactory {
	public MoboConfigParser create();
	public YmlMergeHandler getYmlMerger();
}
