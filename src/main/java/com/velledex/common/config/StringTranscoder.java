/*
 * Converts strings with one of five named transcodings chosen at run time by name.
 * transcode(input, kind) turns a camelCase kind such as "percentEncoding" into the enum constant
 * name and delegates to the stateless implementation held by that constant. The URL encode and
 * decode helpers always use UTF-8. An unknown kind makes valueOf throw IllegalArgumentException.
 */
package com.velledex.common.config;

import app.http.headers.UrlMatcher;
import app.common.util.Encoders;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class StringTranscoder {

	public interface StringTranscoderImpl {
		String transcode(String input);
	}

	public static class PercentEncoder implements StringTranscoderImpl {
		private PercentEncoder() {
		}

		@Override
		public String transcode(String input) {
			String s = safeUrlEncode(input);

			try {
				// URLEncoder writes a space as "+", so this turns "a b" into "a%20b"; a literal
				// "+" in the input was already encoded as "%2B" and is unaffected.
				s = s.replaceAll(Pattern.quote("+"), "%20");
			} catch (PatternSyntaxException e) {
			}

			return s;
		}
	}

	public static class FormUrlEncoder implements StringTranscoderImpl {
		private FormUrlEncoder() {
		}

		@Override
		public String transcode(String input) {
			return safeUrlEncode(input);
		}
	}

	public static class UrlDecoder implements StringTranscoderImpl {
		private UrlDecoder() {
		}

		@Override
		public String transcode(String input) {
			return safeUrlDecode(input);
		}
	}

	public static class UriArgToEscapedXml implements StringTranscoderImpl {
		private UriArgToEscapedXml() {
		}

		@Override
		public String transcode(String input) {
			// Decodes first, so "%3Cb%3E" becomes "<b>" before the XML escaping.
			input = safeUrlDecode(input);

			return Encoders.xmlEncoder.escape(input);
		}
	}

	public enum Transcoding {
		URI_ARG_TO_ESCAPED_XML("uriArgToEscapedXml", new UriArgToEscapedXml()),
		PERCENT_ENCODING("percentEncoding", new PercentEncoder()),
		FORM_URL_ENCODING("formUrlEncoding", new FormUrlEncoder()),
		URL_DECODING("urlDecoding", new UrlDecoder()),
		VERMEER_ENCODING("vermeerEncoding", new VermeerEncoder());

		private final String name;
		private final StringTranscoderImpl impl;

		private Transcoding(String name, StringTranscoderImpl impl) {
			this.name = name;
			this.impl = impl;
		}

		public String getName() {
			return name;
		}

		public String transcode(String input) {
			return impl.transcode(input);
		}
	}

	public static class VermeerEncoder implements StringTranscoderImpl {
		private VermeerEncoder() {
		}

		@Override
		public String transcode(String input) {
			try {
				// "%20" sequences from encodePath become "+"; if encodePath throws, the input is
				// returned unchanged.
				input = UrlMatcher.encodePath(input).replaceAll("%20", "+");
			} catch (UnsupportedEncodingException e) {
			}

			return input;
		}
	}

	private StringTranscoder() {

	}

	private static String safeUrlDecode(String input) {
		String s;

		try {
			s = URLDecoder.decode(input, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The Java platform is required to support UTF-8, so this branch is not expected to
			// run.
			throw new RuntimeException("Unable to find UTF-8 encoding");
		}

		return s;
	}

	private static String safeUrlEncode(String input) {
		String s;
		try {
			s = URLEncoder.encode(input, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Unable to find UTF-8 encoding");
		}

		return s;
	}

	/**
	 * Converts a camelCase name into an UPPER_SNAKE_CASE constant name.
	 */
	public static String toJavaConstantIdentifier(String plural) {
		StringBuilder b = new StringBuilder();

		// Each capital gets a leading underscore and every other letter is upper-cased, so
		// "uriArgToEscapedXml" becomes "URI_ARG_TO_ESCAPED_XML"; a leading capital would produce a
		// leading underscore.
		for (char c : plural.toCharArray()) {
			if (Character.isUpperCase(c)) {
				b.append('_');
				b.append(c);
			} else {
				b.append(Character.toUpperCase(c));
			}
		}

		return b.toString();
	}

	public static String transcode(String input, String kind) throws IllegalArgumentException {
		// A null kind throws NullPointerException inside toJavaConstantIdentifier, and a name with
		// no matching constant throws IllegalArgumentException from valueOf.
		return Transcoding.valueOf(toJavaConstantIdentifier(kind)).transcode(input);
	}
}
