package com.velledex.common.config;

import java.io.Serializable;

/**
 * Every type the YAML configuration may hold; the parser rejects any other class.
 */
public interface MoboConfigBase extends Serializable {
	void validate() throws IllegalArgumentException;
}
