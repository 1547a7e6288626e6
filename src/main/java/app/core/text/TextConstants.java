package app.core.text;

/**
 * Shared character tables.
 */
public final class TextConstants {
	/** The hexadecimal digits, lower case. */
	public static final char[] CHARS = "0123456789abcdef".toCharArray();

	private TextConstants() {
	}
}
