package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in (not part of the app) for the management console (MMC), a server that commands the
 * agents: speaks the agent protocol on 127.0.0.1 (POST /client/rpc with a "SERVERA 1 method"
 * header block, POST /client/msg with "VELLEDEX 2 method"). It gives the checking-in agent the
 * GUID it was made with, hands out the agent messages (XML) a test queues, answers
 * checkClientEnabled with clientEnabled, and keeps every message the agent sends, gzip payloads
 * unpacked.
 */
public class ManagementConsoleStandIn extends LoopbackHttpServer {

    /** One message from the agent: protocol method, its header lines and payload text. */
    public static class Message {
        public String path;
        public String method;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public String payload;
    }

    public final String agentGuid;
    public volatile boolean clientEnabled = true;
    public final LinkedList<String> agentMessages = new LinkedList<>();
    public final List<Message> received = Collections.synchronizedList(new ArrayList<Message>());

    public ManagementConsoleStandIn(final int port, final String agentGuid) throws IOException {
        super(port);
        this.agentGuid = agentGuid;
    }

    public synchronized void queueAgentMessage(final String xml) {
        agentMessages.add(xml);
    }

    public List<Message> received(final String method) {
        final List<Message> found = new ArrayList<>();
        synchronized (received) {
            for (Message m : received) {
                if (m.method.equals(method)) {
                    found.add(m);
                }
            }
        }
        return found;
    }

    @Override
    protected byte[] answer(final Request request) throws IOException {
        if (!"POST".equals(request.method)) {
            return new byte[0];
        }
        final Message message = parse(request);
        received.add(message);
        final String prefix = "/client/msg".equals(request.path) ? "VELLEDEX 2 200\r\n" : "SERVERA 1 200\r\n";
        final StringBuilder head = new StringBuilder(prefix);
        String payload = null;
        switch (message.method) {
            case "bootstrapCheckin":
                head.append("agentGuid: ").append(agentGuid).append("\r\n");
                break;
            case "checkClientEnabled":
                head.append("updated: ").append(clientEnabled).append("\r\n");
                break;
            case "getAgentMessage":
                synchronized (this) {
                    payload = agentMessages.poll();
                }
                break;
            case "postLogs":
                // no reply is read
                return new byte[0];
            default:
                break;
        }
        final byte[] content = payload == null ? new byte[0] : payload.getBytes(StandardCharsets.UTF_8);
        if (content.length > 0) {
            head.append("contentType: text/xml\r\n");
        }
        head.append("contentLength: ").append(content.length).append("\r\n\r\n");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(content);
        return out.toByteArray();
    }

    static Message parse(final Request request) throws IOException {
        final Message message = new Message();
        message.path = request.path;
        final InputStream in = new ByteArrayInputStream(request.body);
        final String first = readLine(in);
        final String[] words = first == null ? new String[0] : first.split(" ");
        message.method = words.length > 2 ? words[2] : "";
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            final int colon = line.indexOf(':');
            message.headers.put(line.substring(0, colon), line.substring(colon + 1).trim());
        }
        final ByteArrayOutputStream rest = new ByteArrayOutputStream();
        copy(in, rest, request.body.length);
        byte[] bytes = rest.toByteArray();
        if ("application/zip".equals(message.headers.get("contentType")) && bytes.length > 0) {
            final ByteArrayOutputStream unzipped = new ByteArrayOutputStream();
            copy(new GZIPInputStream(new ByteArrayInputStream(bytes)), unzipped, Integer.MAX_VALUE);
            bytes = unzipped.toByteArray();
        }
        message.payload = new String(bytes, StandardCharsets.UTF_8);
        return message;
    }
}
