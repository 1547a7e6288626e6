package app.engine.web.akamai;

import android.net.Network;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velledex.common.config.AkamaiWebApiConfig;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

import app.http.headers.SocketConnector;
import app.preferences.PreferenceService;

/**
 * Client of the Safe Web cloud API configured in AkamaiWebApiConfig: blocked counts, the client's
 * protection profile and blocked categories, and the IP tracker that ties the device's external
 * addresses to its safe-DNS profile. Requests go through SocketConnector with the resolver the
 * VPN service installs, so they leave on a protected socket. Each request is one HTTP/1.0 exchange
 * with the configured verb, headers and basic credentials; an answer other than 2xx throws.
 */
public class AkamaiWebApi {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(AkamaiWebApi.class.getSimpleName());

    public static SocketConnector.Resolver resolver = new SocketConnector.Resolver() {
        @Override
        public InetSocketAddress createAddress(Socket s, String host, int defaultPort) {
            return new InetSocketAddress(host, defaultPort);
        }
    };

    public final AkamaiWebApiConfig config;

    public AkamaiWebApi(AkamaiWebApiConfig config) {
        this.config = config;
    }

    public static void setResolver(SocketConnector.Resolver r) {
        resolver = r;
    }

    public String request(AkamaiWebApiConfig.WebApiRequestConfig req, String url, String body) throws IOException {
        URL u = new URL(url);
        int port = u.getPort() != -1 ? u.getPort() : u.getDefaultPort();
        Socket socket = SocketConnector.connect(u.getHost(), port, "https".equals(u.getProtocol()),
                req.getRequestTimeoutMS(), req.getRequestTimeoutMS(), resolver);
        try {
            StringBuilder head = new StringBuilder(req.getVerb()).append(' ')
                    .append(u.getFile().isEmpty() ? "/" : u.getFile()).append(" HTTP/1.0\r\nHost: ").append(u.getHost()).append("\r\n");
            if (req.getHeaders() != null) {
                for (String header : req.getHeaders()) {
                    head.append(header).append("\r\n");
                }
            }
            if (req.getUsername() != null) {
                String credentials = req.getUsername() + ":" + req.getPassword();
                head.append("Authorization: Basic ")
                        .append(Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).append("\r\n");
            }
            byte[] payload = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            if (body != null) {
                head.append("Content-Length: ").append(payload.length).append("\r\n");
            }
            head.append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(payload);
            out.flush();

            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, n);
            }
            String text = answer.toString("UTF-8");
            int headerEnd = text.indexOf("\r\n\r\n");
            String[] status = text.substring(0, headerEnd < 0 ? text.length() : headerEnd).split(" ", 3);
            if (status.length < 2 || !status[1].startsWith("2")) {
                throw new IOException("Web API " + url + " answered: " + (status.length > 1 ? status[1] : text));
            }
            return headerEnd < 0 ? "" : text.substring(headerEnd + 4);
        } finally {
            socket.close();
        }
    }

    /**
     * The probe URLs are tried in order; the first answer is the address.
     */
    public String getExternalAddress(AkamaiWebApiConfig.ProbeUrlRequestConfig probe) throws IOException {
        IOException last = new IOException("No probe URL");
        for (String url : probe.getUrls()) {
            try {
                return request(probe, url, null).trim();
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    /**
     * Registers the device's external addresses with the IP tracker, so DNS queries from them are
     * answered under this client's safe-DNS profile. The network is the one the VPN protects the
     * requests on (through the resolver).
     */
    public void updateSafeDns(boolean enable, boolean hasIpv6, PreferenceService preferences, Network network) throws IOException {
        JsonObject registration = new JsonObject();
        registration.addProperty("deviceId", preferences.getString(MelvinorPreference.DEVICE_GUID));
        registration.addProperty("enabled", enable);
        registration.addProperty("ipv4", getExternalAddress(config.getExternalIpAddress()));
        if (hasIpv6) {
            registration.addProperty("ipv6", getExternalAddress(config.getExternalIpv6Address()));
        }
        LOG.warn("AKAM: registering {} on {}", registration, network);
        request(config.getIpTracker(), config.getIpTracker().getUrl(), registration.toString());
    }

    /**
     * Sum of the "count" members anywhere in a blocked-count answer.
     */
    public static long sumCounts(JsonElement element) {
        long sum = 0;
        if (element.isJsonArray()) {
            for (JsonElement item : (JsonArray) element) {
                sum += sumCounts(item);
            }
        } else if (element.isJsonObject()) {
            for (java.util.Map.Entry<String, JsonElement> member : element.getAsJsonObject().entrySet()) {
                sum += "count".equals(member.getKey()) && member.getValue().isJsonPrimitive()
                        ? member.getValue().getAsLong() : sumCounts(member.getValue());
            }
        }
        return sum;
    }
}
