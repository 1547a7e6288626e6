package pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A POST signed with PoP: the JWT verifies with the signing key's public half and covers the body. */
@RunWith(RobolectricTestRunner.class)
public class PopSignerTest {

    @Test
    public void postJwtVerifiesWithPublicKeyAndCoversHeadersAndBody() throws Exception {
        System.setProperty("asdk.ntp.host", "127.0.0.1"); // no responder: the device clock is used
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair keys = gen.generateKeyPair();
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json");
        String jwt = (String) BuildersKt.runBlocking(Dispatchers.getUnconfined(), (scope, cont) ->
                FlowKt.first(new PopSigner(120L).buildPopForPost(headers, "{\"a\":1}", keys.getPrivate()), cont));

        String[] parts = jwt.split("\\.");
        assertEquals(3, parts.length);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(keys.getPublic());
        verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.decode(parts[2], Base64.URL_SAFE)));

        JSONObject payload = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals(120L, payload.getLong("exp") - payload.getLong("iat"));
        assertEquals("Content-Type;body", payload.getString("ehts"));
        String otherBody = (String) BuildersKt.runBlocking(Dispatchers.getUnconfined(), (scope, cont) ->
                FlowKt.first(new PopSigner(120L).buildPopForPost(headers, "{\"a\":2}", keys.getPrivate()), cont));
        JSONObject other = new JSONObject(new String(Base64.decode(otherBody.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertFalse(payload.getString("edts").equals(other.getString("edts")));
    }
}
