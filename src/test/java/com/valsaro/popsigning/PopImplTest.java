package com.valsaro.popsigning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** PoP request signing through the SDK's public calls. */
@RunWith(RobolectricTestRunner.class)
public class PopImplTest {

    /** A POST's JWT verifies with the device key and covers the named headers and the body. */
    @Test
    public void postIsSignedWithDeviceKeyOverHeadersAndBody() throws Exception {
        System.setProperty("asdk.ntp.host", "127.0.0.1"); // no responder: the device clock is used
        Robolectric.setupContentProvider(AsdkContextProvider.class);
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("content-type", "application/json");
        headers.put("authorization", "dat");
        String jwt = new PopImpl(120L).signPostWithPop(headers, "{\"a\":1}");

        String[] parts = jwt.split("\\.");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(RsaKeyPairHelper.INSTANCE.getDevicePublicKey());
        verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.decode(parts[2], Base64.URL_SAFE)));

        JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals(120L, claims.getLong("exp") - claims.getLong("iat"));
        assertEquals("content-type;authorization;body", claims.getString("ehts"));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("application/jsondat{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%064x", new BigInteger(1, hash)), claims.getString("edts"));
    }

    /** A pair made by generateNewDeviceKeys over a stored one becomes the device pair: the next PoP is signed with it. */
    @Test
    public void newDeviceKeysSignTheNextPop() throws Exception {
        System.setProperty("asdk.ntp.host", "127.0.0.1");
        Robolectric.setupContentProvider(AsdkContextProvider.class);
        RsaKeyPairHelper.INSTANCE.getDevicePublicKey();
        KeyPair pair = RsaKeyPairHelper.INSTANCE.generateNewDeviceKeys();
        String[] parts = new PopImpl(120L).signPostWithPop(new HashMap<>(), "{}").split("\\.");

        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(pair.getPublic());
        verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.decode(parts[2], Base64.URL_SAFE)));
    }

    /** The signed uri is the decoded path and query after the authority; a malformed URL is refused. */
    @Test
    public void uriIsSignedFromPathAndMalformedUrlRefused() {
        Map<String, String> headers = new HashMap<>();
        new PopImpl().addMethodAndUri(headers, "GET", "https://host.example:8443/a%20b/c?x=1");
        assertEquals("/a b/c?x=1", headers.get("uri"));
        assertEquals("GET", headers.get("http-method"));
        try {
            new PopImpl().addMethodAndUri(headers, "GET", "no-scheme/path");
            fail();
        } catch (Exception e) {
            assertEquals(ExceptionCode.ILLEGAL_STATE.getErrorCode(), ((ASDKException) e).getCode());
        }
    }
}
