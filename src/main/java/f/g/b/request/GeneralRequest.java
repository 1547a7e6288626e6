/*
 * Value holder for a network request whose headers, body and URL are copied from a builder;
 * equals, hashCode and toString all derive from those three fields.
 */
package f.g.b.request;

import java.util.Map;
import java.util.Objects;

public class GeneralRequest {

    /**
     * The headers for the network request
     */
    public Map<String, String> headers;

    /**
     * The body of the request
     */
    public String body;

    /**
     * The URL of the request
     */
    public String url;

    /**
     * Copies references, so a headers map later changed through the builder is seen by this
     * request too.
     */
    public GeneralRequest(GeneralRequestBuilder requestBuilder) {
        this.headers = requestBuilder.headers;
        this.body = requestBuilder.body;
        this.url = requestBuilder.url;
    }

    public static final class GeneralRequestBuilder {

        public Map<String, String> headers;
        public String body;
        public String url;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison means a subclass instance never equals a GeneralRequest.
        if (o == null || GeneralRequest.class != o.getClass()) return false;
        GeneralRequest request = (GeneralRequest) o;
        return Objects.equals(headers, request.headers) && Objects.equals(body, request.body) && Objects.equals(url, request.url);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal requests hash alike; null fields are
        // accepted by both.
        return Objects.hash(headers, body, url);
    }

    @Override
    public String toString() {
        return "GeneralRequest{" +
            "headers=" + headers +
            ", body='" + body + '\'' +
            ", url='" + url + '\'' +
            '}';
    }
}
