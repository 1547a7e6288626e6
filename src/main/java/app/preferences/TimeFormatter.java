/*
 * Formats epoch milliseconds as text with SimpleDateFormat, creating a new formatter on each call.
 */
package app.preferences;

import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * Provides helper methods for formatting dates.
 */
public final class TimeFormatter {

	public static String format(long dateTime, String format) {

		// An empty pattern falls back to the default; a null pattern throws NullPointerException
		// here.
		format = format.isEmpty() ? "MM-dd-yyyy kk:mm:ss,SSS" : format;

		SimpleDateFormat formatter = new SimpleDateFormat(format);
		return formatter.format(new Date(dateTime));

	}

}
