package dat.session;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Decoded JWT payload; only the expiration is kept
 */
public final class DecodedJwtPayload {

    public final Date expiration;

    /**
     * The audience and claim tree are accepted but dropped.
     */
    public DecodedJwtPayload(Date exp, List aud, Map tree) {
        this.expiration = exp;
    }
}
