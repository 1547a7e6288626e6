/*
 * Tests whether an HTTP header exists and its whole value matches a regex. The regex is compiled
 * when set, and validate converts a bad regex into IllegalArgumentException.
 */
package com.velledex.common.config;

import com.velledex.web.http.HttpHeaders;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class HeaderMatchConfig implements MoboConfigBase {
	private String headerName;
	private String headerRegEx;
	private Pattern headerPattern;

	public HeaderMatchConfig() {
	}

	public HeaderMatchConfig(String name, String regEx) {
		headerName = name;
		headerRegEx = regEx;
		setPattern();
	}

	private void setPattern() throws PatternSyntaxException {
		// With a null or empty regex nothing is compiled, so isMatch cannot succeed unless a
		// pattern was compiled earlier.
		if ((headerRegEx != null) && (!headerRegEx.isEmpty())) {
			headerPattern = Pattern.compile(headerRegEx);
		}
	}

	public String getHeaderName() {
		return headerName;
	}

	public String getHeaderRegEx() {
		return headerRegEx;
	}

	public boolean isMatch(HttpHeaders headers) {
		boolean ret = false;

		// A missing header list, name, pattern or header value makes the result false.
		if ((headers != null) && (headerName != null) && (headerPattern != null)) {
			String value = headers.getValue(headerName);
			if (value != null) {
				// The entire header value must match.
				ret = headerPattern.matcher(value).matches();
			}
		}

		return ret;
	}

	public void setHeaderName(String headerName) {
		this.headerName = headerName;
	}

	public void setHeaderRegEx(String headerRegEx) throws PatternSyntaxException {
		this.headerRegEx = headerRegEx;
		setPattern();
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// A null regex passes validation.
		if (headerRegEx != null) {
			try {
				setPattern();
			} catch (PatternSyntaxException e) {
				throw new IllegalArgumentException("Bad regex " + headerRegEx);
			}
		}
	}
}
