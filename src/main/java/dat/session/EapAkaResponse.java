package dat.session;

import java.util.Arrays;

/**
 * The USIM's answer to an AKA challenge (3GPP TS 31.102 AUTHENTICATE): on success (tag DB) RES,
 * CK and IK; on a synchronisation failure (tag DC) AUTS. Each value is a length byte followed by
 * that many bytes.
 */
public class EapAkaResponse {
    public final boolean syncFailure;
    public byte[] res;
    public byte[] ck;
    public byte[] ik;
    public byte[] auts;

    public EapAkaResponse(byte[] data, boolean syncFailure) {
        this.syncFailure = syncFailure;
        int pos = 1;
        if (syncFailure) {
            auts = next(data, pos);
            return;
        }
        res = next(data, pos);
        pos += res.length + 1;
        ck = next(data, pos);
        pos += ck.length + 1;
        ik = next(data, pos);
    }

    private static byte[] next(byte[] data, int pos) {
        if (data == null || pos >= data.length)
            return new byte[0];
        int len = data[pos] & 0xff;
        return Arrays.copyOfRange(data, pos + 1, Math.min(data.length, pos + 1 + len));
    }
}
