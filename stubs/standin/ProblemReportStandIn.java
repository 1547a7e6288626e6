package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (not part of the app) for the problem-report server: takes multipart/form-data POSTs
 * on 127.0.0.1 and keeps each upload's parts by field name (text parts as text, file parts as
 * bytes).
 */
public class ProblemReportStandIn extends LoopbackHttpServer {

    /** One upload: the request path and its parts. */
    public static class Upload {
        public String path;
        public final Map<String, byte[]> parts = new LinkedHashMap<>();
    }

    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());

    public ProblemReportStandIn(final int port) throws IOException {
        super(port);
    }

    @Override
    protected byte[] answer(final Request request) {
        final String type = request.headers.get("content-type");
        if (!"POST".equals(request.method) || type == null || !type.contains("boundary=")) {
            return new byte[0];
        }
        final byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).trim()).getBytes(StandardCharsets.US_ASCII);
        final Upload upload = new Upload();
        upload.path = request.path;
        final byte[] body = request.body;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            final int headersStart = start + delimiter.length + 2;
            final int next = indexOf(body, delimiter, headersStart);
            final int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            final String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            final int nameAt = headers.indexOf("name=\"") + 6;
            final String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            final byte[] content = new byte[next - 2 - (headersEnd + 4)];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            upload.parts.put(name, content);
            start = next;
        }
        uploads.add(upload);
        return new byte[0];
    }

    static int indexOf(final byte[] data, final byte[] pattern, final int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
