package com.velledex.common.config;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The base container class for a URI sub-path
 *
 */
public class SubPathConfigAbstract implements MoboConfigBase {
	private static final long serialVersionUID = -1463682072646993042L;

	/**
	 * The sub-path used to qualify this event source for a given event ID. If this element is missing altogether, then
	 * we assume that all paths are eligible for a given identifier.
	 */
	public String subPath;

	public String getSubPath() {
		return subPath;
	}

	/**
	 * A cached pattern matcher for the sub-path in this eventable object. We use this pattern to quickly check for
	 * matches for URI's of interest.
	 */
	public Pattern subPathPattern;

	/**
	 * A null subPath matches every URI. The pattern is compiled once, on first use, and the
	 * ignoreCase flag of that first call is the one that sticks.
	 */
	public boolean isMatch(String requestUri, boolean ignoreCase) {
		if (subPath == null) {
			return true;
		}

		if (subPathPattern == null) {
			// This double-checked lock uses the subPath string as its monitor, and the field is
			// not volatile. If compiling fails, nothing is cached, so every later call tries to
			// compile again and returns false.
			synchronized (subPath) {
				if (subPathPattern == null) {
					try {
						if (ignoreCase) {
							subPathPattern = Pattern.compile(subPath, Pattern.CASE_INSENSITIVE);
						} else {
							subPathPattern = Pattern.compile(subPath);
						}
					} catch (PatternSyntaxException e) {
						System.err.println("Invalid eventable path, skipping it: subpath=" + requestUri + " : " + e.getMessage());
						return false;
					}
				}
			}
		}

		try {
			// A null URI never matches, and the pattern must match the whole URI.
			return subPathPattern != null && requestUri != null ? subPathPattern.matcher(requestUri).matches() : false;
		} catch (Exception e) {
			return false;
		}
	}

	public void setSubPath(String subpath) {
		this.subPath = subpath;
	}

	@Override
	public void validate() {
	}
}
