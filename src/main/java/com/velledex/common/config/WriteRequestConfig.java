package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A write request (a POST that changes the site) that is queued while offline: how it is matched,
 * and how the pending entry is shown.
 */
public class WriteRequestConfig extends RequestMatcherConfig implements Cloneable {
	private static final long serialVersionUID = 1L;

	/** The prefix a pending entry is listed under. */
	public static class DisplayNameConfig implements MoboConfigBase {
		private static final long serialVersionUID = 1L;
		private String displayPrefix;

		public String getDisplayPrefix() { return displayPrefix; }
		public void setDisplayPrefix(String displayPrefix) { this.displayPrefix = displayPrefix; }

		@Override
		public void validate() throws IllegalArgumentException {
		}
	}

	/** Whether a queued write may be opened and viewed, and how it is named. */
	public static class PendingConfig implements MoboConfigBase {
		private static final long serialVersionUID = 1L;
		private boolean canOpen = false;
		private boolean viewable = false;
		private DisplayNameConfig displayName;

		public boolean isCanOpen() { return canOpen; }
		public void setCanOpen(boolean canOpen) { this.canOpen = canOpen; }
		public boolean isViewable() { return viewable; }
		public void setViewable(boolean viewable) { this.viewable = viewable; }
		public DisplayNameConfig getDisplayName() { return displayName; }
		public void setDisplayName(DisplayNameConfig displayName) { this.displayName = displayName; }

		@Override
		public void validate() throws IllegalArgumentException {
		}
	}

	/** A regular expression and its replacement, applied to every match in a text. */
	public static class ReplacementValuesConfig implements MoboConfigBase {
		private static final long serialVersionUID = 1L;
		private String pattern;
		private String replacement = "";

		public String getPattern() { return pattern; }
		public void setPattern(String pattern) { this.pattern = pattern; }
		public String getReplacement() { return replacement; }
		public void setReplacement(String replacement) { this.replacement = replacement; }

		public String apply(String text) {
			return text == null ? null : text.replaceAll(pattern, replacement);
		}

		@Override
		public void validate() throws IllegalArgumentException {
			if (pattern == null) {
				throw new IllegalArgumentException("replacement without pattern");
			}
			Pattern.compile(pattern);
		}
	}

	/**
	 * A named value taken from a request: a fixed value, or the first group of pattern found in the
	 * request's url, headers or body (source).
	 */
	public static class ParsedRequestValue implements MoboConfigBase, Cloneable {
		private static final long serialVersionUID = 1L;
		private String name;
		private String value;
		private String pattern;
		private String source = "body";

		public ParsedRequestValue() {
		}

		public ParsedRequestValue(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getValue() { return value; }
		public void setValue(String value) { this.value = value; }
		public String getPattern() { return pattern; }
		public void setPattern(String pattern) { this.pattern = pattern; }
		public String getSource() { return source; }
		public void setSource(String source) { this.source = source; }

		/** The value found in text. */
		public String parse(String text) throws NotFoundException {
			if (value != null) {
				return value;
			}
			if (pattern != null && text != null) {
				Matcher m = Pattern.compile(pattern).matcher(text);
				if (m.find()) {
					return m.groupCount() > 0 ? m.group(1) : m.group();
				}
			}
			throw new NotFoundException("No value for " + name);
		}

		/** text with each "%%name%%" replaced by this variable's value. */
		public String applyVariable(String text) throws NotFoundException {
			if (value == null) {
				throw new NotFoundException("No value for " + name);
			}
			return text == null ? null : text.replace("%%" + name + "%%", value);
		}

		/** The value found in the request's url (target), headers or body, as source says. */
		public Object parse(String target, HttpRequest request, int seqNo) throws NotFoundException {
			String text;
			if ("url".equalsIgnoreCase(source)) {
				text = target;
			} else if ("headers".equalsIgnoreCase(source)) {
				text = request == null ? null : request.getHeadersString();
			} else if ("seqNo".equalsIgnoreCase(source)) {
				text = Integer.toString(seqNo);
			} else {
				text = request == null ? null : request.getBodyString();
			}
			return parse(text);
		}

		@Override
		public ParsedRequestValue clone() {
			try {
				return (ParsedRequestValue) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void validate() throws IllegalArgumentException {
			if (name == null || name.isEmpty()) {
				throw new IllegalArgumentException("request value without name");
			}
			if (value == null && pattern == null) {
				throw new IllegalArgumentException("request value " + name + " has neither value nor pattern");
			}
			if (pattern != null) {
				Pattern.compile(pattern);
			}
		}
	}

	/** The answer given to a matching write: an extender handler ("@name") and replacements. */
	public static class WriteResponseConfig extends RequestMatcherConfig {
		private static final long serialVersionUID = 1L;
		private String handler;
		private ReplacementValuesConfig[] replacementValues;

		public String getHandler() { return handler; }
		public void setHandler(String handler) { this.handler = handler; }
		public ReplacementValuesConfig[] getReplacementValues() { return replacementValues; }
		public void setReplacementValues(ReplacementValuesConfig[] replacementValues) { this.replacementValues = replacementValues; }

		@Override
		public void validate() {
			if (replacementValues != null) {
				for (ReplacementValuesConfig r : replacementValues) {
					r.validate();
				}
			}
		}
	}

	private PendingConfig pending;

	public PendingConfig getPending() { return pending; }
	public void setPending(PendingConfig pending) { this.pending = pending; }

	@Override
	public WriteRequestConfig clone() {
		try {
			return (WriteRequestConfig) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
