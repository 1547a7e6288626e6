package com.velledex.web.http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Extension of the Java Date class to handle dates formatted for the HTTP
 * protocol
 */
public class HttpDate extends Date
{
    private static final long serialVersionUID = -6225015518525727903L;

    /**
     * Thread local HTTP date parser.
     */
    private static final ThreadLocal<SimpleDateFormat> FORMATTER = new ThreadLocal<SimpleDateFormat>()
    {
        @Override
        public SimpleDateFormat initialValue()
        {
            synchronized (this)
            {
                // The pattern produces strings like "Sun, 6 Nov 1994 08:49:37 GMT". Day and month
                // names are always English, as HTTP requires.
                return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
            }
        }
    };

    /**
     * Constructor, takes an http date
     *
     * @param httpDate date as string
     */
    public HttpDate(String httpDate) throws ParseException
    {
        // A string that does not match the pattern throws ParseException rather than yielding a
        // partial date.
        super(getFormatter().parse(httpDate).getTime());
    }

    /**
     * Constructor, takes a java Date millis
     *
     * @param javaDate date as millis
     */
    public HttpDate(long javaDate)
    {
        super(javaDate);
    }

    private static SimpleDateFormat getFormatter()
    {
        SimpleDateFormat formatter = (SimpleDateFormat) FORMATTER.get();
        // The time zone is reset to GMT on every access, so both parsing and formatting always use
        // GMT as HTTP requires.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter;
    }

    /**
     * Get time from http date in the correct time zone
     *
     * @param httpDate date as string
     * @return date as long
     * @throws ParseException thrown if could not parse properly
     */
    public static long getTimeFromHttpDate(String httpDate)
            throws ParseException
    {
        return getFormatter().parse(httpDate).getTime();
    }

    /**
     * Get the given time in the format that HTTP uses for headers
     *
     * @param javaTime time as a long
     * @return HTTP version of the time
     */
    public static String getTimeString(long javaTime)
    {
        // DateFormat.format(Object) accepts a Number and treats it as milliseconds since the
        // epoch.
        return getFormatter().format(Long.valueOf(javaTime));
    }

    /**
     * Get the date as a string
     *
     * @return date
     */
    @Override
    public String toString()
    {
        // This overrides Date's default rendering with the HTTP header format.
        return getFormatter().format(this);
    }
}
