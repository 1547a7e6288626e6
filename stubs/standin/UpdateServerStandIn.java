package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in (not part of the app) for the vendor's software-update server, on 127.0.0.1. It answers
 * what com.velledex.manager.ImplementationVersion asks: GET {base}ver/{ownerGuid} with the latest
 * version published for that owner, and GET {base}{ownerGuid}/{file} with the update file
 * published under it (also the domain blacklist lists that the console's BLACKLIST_FILENAMES task
 * names); anything else gets an empty body. The preference DOWNLOAD_URL and the config's
 * upgradeDownloadUrl are pointed at baseUrl().
 */
public class UpdateServerStandIn extends LoopbackHttpServer {

    private final Map<String, String> versions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public UpdateServerStandIn(int port) throws IOException {
        super(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** Makes version the latest one for the owner, downloadable as fileName. */
    public void publish(String ownerGuid, String version, String fileName, byte[] content) {
        versions.put(ownerGuid, version);
        files.put(ownerGuid + "/" + fileName, content);
    }

    @Override
    protected byte[] answer(Request request) {
        String path = request.path.substring(1);
        if (path.startsWith("ver/")) {
            String version = versions.get(path.substring(4));
            return version != null ? version.getBytes(StandardCharsets.UTF_8) : new byte[0];
        }
        byte[] file = files.get(path);
        return file != null ? file : new byte[0];
    }
}
