/*
 * Formats one header line as name, colon, space, value and CRLF; for example, Host and a give
 * Host: a followed by CR LF.
 */
package agent.console;

import com.velledex.utilities.logging.MoboLogger;

import app.util.text.TextBuilders;

import org.slf4j.Logger;

public class HeaderFormatter {

    public static final Logger logger;

    public static String formatHeader(final String name, final String value) {
        return TextBuilders.concatFiveStrings(name, ":", " ", value, "\r\n");
    }

    static {
        logger = MoboLogger.INSTANCE.getLogger(HeaderFormatter.class.getSimpleName());
    }
}
