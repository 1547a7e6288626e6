package app.http.client.status;

import java.util.HashMap;
import java.util.Map;

/**
 * The standard reason phrases of HTTP status codes (RFC 9110), for status lines built without one.
 */
public enum StatusReasons {
    INSTANCE;

    private final Map<Integer, String> reasons = new HashMap<>();

    StatusReasons() {
        String[] table = {
            "100", "Continue", "101", "Switching Protocols",
            "200", "OK", "201", "Created", "202", "Accepted", "203", "Non-Authoritative Information",
            "204", "No Content", "205", "Reset Content", "206", "Partial Content",
            "300", "Multiple Choices", "301", "Moved Permanently", "302", "Found", "303", "See Other",
            "304", "Not Modified", "305", "Use Proxy", "307", "Temporary Redirect", "308", "Permanent Redirect",
            "400", "Bad Request", "401", "Unauthorized", "402", "Payment Required", "403", "Forbidden",
            "404", "Not Found", "405", "Method Not Allowed", "406", "Not Acceptable",
            "407", "Proxy Authentication Required", "408", "Request Timeout", "409", "Conflict",
            "410", "Gone", "411", "Length Required", "412", "Precondition Failed", "413", "Content Too Large",
            "414", "URI Too Long", "415", "Unsupported Media Type", "416", "Range Not Satisfiable",
            "417", "Expectation Failed", "421", "Misdirected Request", "422", "Unprocessable Content",
            "426", "Upgrade Required", "428", "Precondition Required", "429", "Too Many Requests",
            "431", "Request Header Fields Too Large",
            "500", "Internal Server Error", "501", "Not Implemented", "502", "Bad Gateway",
            "503", "Service Unavailable", "504", "Gateway Timeout", "505", "HTTP Version Not Supported",
            "511", "Network Authentication Required",
        };
        for (int i = 0; i < table.length; i += 2) {
            reasons.put(Integer.valueOf(table[i]), table[i + 1]);
        }
    }

    /** The reason phrase, or null for a code without one; IllegalArgumentException outside 100-599. */
    public String getReason(int code) {
        if (code < 100 || code > 599) {
            throw new IllegalArgumentException("Not a status code: " + code);
        }
        return reasons.get(code);
    }
}
