package app.common.util;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

/**
 * Text encodings the config and crawl code share.
 */
public final class Encoders {

    /** Escapes text for use as XML content. */
    public static final Escaper xmlEncoder = XmlEscapers.xmlContentEscaper();

    private Encoders() {
    }

    /** Writes CR and LF as the two-character escapes \r and \n, so a header block fits on one line. */
    public static String encode(String text) {
        return text.replace("\r", "\\r").replace("\n", "\\n");
    }

    /**
     * Header text from a config value: the escapes \r and \n become line breaks again, and a
     * block written one header a line keeps its breaks. Null stays null.
     */
    public static String parseHeaders(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\\r", "\r").replace("\\n", "\n");
    }
}
