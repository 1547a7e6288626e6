package app.engine.web.akamai;

import java.util.ArrayList;
import java.util.List;

/**
 * The client's Safe Web profile as the cloud API answers it: the token that later lookups carry,
 * the protection level, whether protection is on, and the levels the user may choose from.
 */
public class WifiStatusInfo {
    public String token;
    public String protectionLevel;
    public boolean enabled;
    public List<String> entries = new ArrayList<>();
}
