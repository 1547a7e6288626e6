package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in (not part of the app) for the licence and product server of the management console
 * (POST /client/msg, "VELLEDEX 2 method" header block), on 127.0.0.1. It refuses every request:
 * the reply carries response code 403 and no items, so no product and no licence is handed out.
 * It keeps the names of the methods it was asked.
 */
public class LicenseServerStandIn extends LoopbackHttpServer {

    public final List<String> methods = Collections.synchronizedList(new ArrayList<String>());

    public LicenseServerStandIn() throws IOException {
        super(0);
    }

    @Override
    protected byte[] answer(final Request request) throws IOException {
        methods.add(ManagementConsoleStandIn.parse(request).method);
        return "VELLEDEX 2 403\r\ncontentLength: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8);
    }
}
