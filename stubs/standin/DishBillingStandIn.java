package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in (not part of the app) for the DISH VAS billing server (token, subscription,
 * validation and conclude endpoints of DlpBillingClient), on 127.0.0.1. It refuses every
 * request: HTTP 401 with the error body the client parses, so no token is issued and no
 * subscription is found.
 */
public class DishBillingStandIn implements Runnable {

    static final String REFUSAL = "{\"message\":\"unauthorized\",\"error\":{\"code\":\"401\",\"message\":\"unauthorized\"}}";

    public final ServerSocket serverSocket;
    public int requests;

    public DishBillingStandIn() throws IOException {
        serverSocket = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "dish-standin");
        thread.setDaemon(true);
        thread.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + path;
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                InputStream in = socket.getInputStream();
                // read the request head; the body is not needed to refuse
                int c;
                StringBuilder head = new StringBuilder();
                while ((c = in.read()) >= 0) {
                    head.append((char) c);
                    if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
                        break;
                    }
                }
                requests++;
                byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 401 Unauthorized\r\nContent-Type: application/json\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            } catch (IOException e) {
                // closed or a broken connection: go on until the socket is closed
            }
        }
    }
}
