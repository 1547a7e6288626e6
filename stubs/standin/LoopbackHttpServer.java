package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in (not part of the app): the plain HTTP/1.1 server on 127.0.0.1 under the stand-ins for
 * the management console and the problem-report server. One request per connection; subclasses
 * answer each request.
 */
public abstract class LoopbackHttpServer implements Runnable {

    /** One received request: method, path, headers (names in lower case) and body. */
    public static class Request {
        public String method;
        public String path;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body;
    }

    public final ServerSocket serverSocket;

    public LoopbackHttpServer(final int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        final Thread thread = new Thread(this, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    /** Returns the whole response body; the status is always 200. */
    protected abstract byte[] answer(Request request) throws IOException;

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                final Request request = read(socket.getInputStream());
                byte[] body = request == null ? new byte[0] : answer(request);
                final OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            } catch (IOException e) {
                // a closed server socket ends the loop; a broken connection drops that request
            }
        }
    }

    static String readLine(final InputStream in) throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString("UTF-8");
    }

    static Request read(final InputStream in) throws IOException {
        final String first = readLine(in);
        if (first == null || first.isEmpty()) {
            return null;
        }
        final Request request = new Request();
        final String[] parts = first.split(" ");
        request.method = parts[0];
        request.path = parts.length > 1 ? parts[1] : "/";
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            final int colon = line.indexOf(':');
            if (colon > 0) {
                request.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(request.headers.get("transfer-encoding"))) {
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                copy(in, body, size);
            }
        } else if (request.headers.containsKey("content-length")) {
            copy(in, body, Integer.parseInt(request.headers.get("content-length")));
        }
        request.body = body.toByteArray();
        return request;
    }

    static void copy(final InputStream in, final ByteArrayOutputStream out, int count) throws IOException {
        final byte[] buffer = new byte[8192];
        for (int n; count > 0 && (n = in.read(buffer, 0, Math.min(count, buffer.length))) != -1; count -= n) {
            out.write(buffer, 0, n);
        }
    }
}
