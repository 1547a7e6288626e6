package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in (not part of the app): the carrier's DAT server and REM collector on 127.0.0.1, at the
 * URLs of assets/environment.json. initRegistration answers the device's DH public key with its
 * own; token derives the shared secret, decrypts the AES-256-CBC device attributes with it and
 * issues a DAT: an RS256 JWT bound to the device's PoP key; after an enrichment call (the carrier's
 * data path, which the device reaches over LTE) the next DAT for that key names the gateway address
 * the call came through. The REM endpoint and the analytics
 * event collector take a report or event only with a DAT it issued (else 401) and keep what they took;
 * the REM endpoint also wants the request's PoP (x-authorization) signed with the key the DAT is bound to.
 * The entitlement endpoint runs the SIM's 3GPP AKA exchange: it answers the IMSI with the challenge of
 * the authentication vector the home network holds for it, and the USIM's RES matching that vector's
 * with an AKA token; the AKA token endpoints trade a token it issued for an AKA DAT naming the IMSI.
 * The network device authentication endpoint grants an authorization code for a PoP-signed request
 * of the subscriber an AKA DAT (X-DAT) it issued names.
 */
public class CarrierServerStandIn {

    public static final int PORT = 18480;

    public final HttpServer server;
    /** The DH group the device uses (its parameters are fixed by the protocol). */
    public final DHParameterSpec group;
    public final KeyPair signingKeys;
    /** Device public key (as sent) -> this server's DH key pair for it. */
    public final Map<String, KeyPair> registrations = new HashMap<>();
    /** Device public key -> the gateway address its enrichment call came through. */
    public final Map<String, String> enrichedPaths = new HashMap<>();
    public final List<JSONObject> remReports = new ArrayList<>();
    public final List<String> issuedDats = new ArrayList<>();
    public final List<JSONObject> analyticsEvents = new ArrayList<>();
    /** IMSI -> the home network's authentication vector: the AKA challenge (RAND and AUTN, each after its length) and the RES it expects. */
    public final Map<String, byte[][]> authVectors = new HashMap<>();
    /** AKA token issued -> the IMSI it was issued to. */
    public final Map<String, String> akaTokens = new HashMap<>();
    /** Authorization code granted -> its transaction id. */
    public final Map<String, String> authorizationCodes = new HashMap<>();
    /** The device object of each network device authentication request granted a code. */
    public final List<JSONObject> authenticatedDevices = new ArrayList<>();

    public CarrierServerStandIn(BigInteger prime, BigInteger generator) throws Exception {
        group = new DHParameterSpec(prime, generator);
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        signingKeys = rsa.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        server.createContext("/dat/v2/initRegistration", e -> handle(e, this::initRegistration));
        server.createContext("/dat/v2/enrichment", e -> handle(e, this::enrichment));
        server.createContext("/dat/v2/token", e -> handle(e, this::token));
        server.createContext("/rem/v1/payload", e -> handle(e, this::remPayload));
        server.createContext("/analytics/v1/events", e -> handle(e, this::analyticsEvent));
        server.createContext("/entitlement/v1/aka", e -> handle(e, this::akaEntitlement));
        server.createContext("/dat/v3/akaToken", e -> handle(e, this::akaToken));
        server.createContext("/dat/v4/akaToken", e -> handle(e, this::akaToken));
        server.createContext("/das/v1/authenticate", e -> handle(e, this::networkDeviceAuth));
        server.start();
    }

    public void close() {
        server.stop(0);
    }

    interface Handler {
        Object[] answer(HttpExchange exchange, String body) throws Exception;
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        Object[] answer;
        try {
            answer = handler.answer(exchange, new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            answer = new Object[]{400, "{\"error_code\":\"BAD_REQUEST\",\"error_description\":" + JSONObject.quote(String.valueOf(e)) + "}"};
        }
        byte[] bytes = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** y as the unsigned big-endian bytes, Base64 (the device's "NODE_JS_COMPATIBLE" form). */
    private static String encodeY(BigInteger y) {
        byte[] bytes = y.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private DHPublicKey decodeY(String encoded) throws Exception {
        BigInteger y = new BigInteger(1, Base64.getDecoder().decode(encoded));
        return (DHPublicKey) KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(y, group.getP(), group.getG()));
    }

    private Object[] initRegistration(HttpExchange exchange, String body) throws Exception {
        String devicePk = new JSONObject(body).getString("Device_PK");
        decodeY(devicePk);
        KeyPairGenerator dh = KeyPairGenerator.getInstance("DH");
        dh.initialize(group);
        KeyPair serverKeys = dh.generateKeyPair();
        registrations.put(devicePk, serverKeys);
        return new Object[]{200, new JSONObject().put("DAT_PK", encodeY(((DHPublicKey) serverKeys.getPublic()).getY())).toString()};
    }

    private Object[] enrichment(HttpExchange exchange, String body) throws Exception {
        String devicePk = new JSONObject(body).getString("Device_PK");
        decodeY(devicePk);
        enrichedPaths.put(devicePk, exchange.getRemoteAddress().getAddress().getHostAddress());
        return new Object[]{200, "{}"};
    }

    private Object[] token(HttpExchange exchange, String body) throws Exception {
        JSONObject request = new JSONObject(body);
        KeyPair serverKeys = registrations.get(request.getString("Device_PK"));
        if (serverKeys == null) {
            return new Object[]{400, new JSONObject().put("error_code", "RECORD_NOT_FOUND").put("error_description", "device not registered").toString()};
        }
        JSONObject attributes;
        try {
            attributes = decryptAttributes(request.getString("Device_PK"), serverKeys, request.getString("Device_Attributes"));
        } catch (Exception e) {
            return new Object[]{400, new JSONObject().put("error_code", "DECRYPT_ERROR").put("error_description", String.valueOf(e)).toString()};
        }
        String gateway = enrichedPaths.remove(request.getString("Device_PK"));
        return issueDat(request, attributes, gateway == null ? null : new JSONObject().put("ggsnip", gateway));
    }

    /** The device attributes, decrypted with the AES-256-CBC key and IV of the DH secret shared with that device key. */
    private JSONObject decryptAttributes(String devicePk, KeyPair serverKeys, String encrypted) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(serverKeys.getPrivate());
        agreement.doPhase(decodeY(devicePk), true);
        byte[] secret = agreement.generateSecret();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, 0, 32, "AES"), new IvParameterSpec(secret, 32, 16));
        return new JSONObject(new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8));
    }

    private Object[] issueDat(JSONObject request, JSONObject attributes, JSONObject network) throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        JSONObject payload = new JSONObject()
                .put("iss", "http://127.0.0.1:" + PORT + "/dat")
                .put("iat", now)
                .put("exp", now + 3600L)
                .put("aud", request.getJSONObject("iam").getString("client_id"))
                .put("cnf", attributes.optString("Pop_Signing_Key"));
        if (network != null) payload.put("network", network);
        String dat = sign(payload);
        issuedDats.add(dat);
        return new Object[]{200, new JSONObject().put("Device_Details", dat).toString()};
    }

    /** One 3gppAuthentication sub-phase: the challenge for the IMSI, or the AKA token for the RES that answers it. */
    private Object[] akaEntitlement(HttpExchange exchange, String body) throws Exception {
        JSONObject request = new JSONArray(body).getJSONObject(0);
        String imsiEap = request.getString("imsi-eap");
        String imsi = imsiEap.substring(1, imsiEap.indexOf('@'));
        byte[][] vector = authVectors.get(imsi);
        JSONObject answer = new JSONObject().put("responseCode", 200);
        if (vector == null || !request.getString("phase").equals("3gppAuthentication")) {
            answer.put("responseCode", 403).put("errorCode", 403);
        } else if (!request.has("aka-challenge-rsp")) {
            answer.put("aka-challenge", Base64.getEncoder().encodeToString(vector[0]));
        } else if (Arrays.equals(vector[1], Base64.getDecoder().decode(request.getString("aka-challenge-rsp")))) {
            String token = UUID.randomUUID().toString();
            akaTokens.put(token, imsi);
            answer.put("aka-token", token);
        } else {
            answer.put("responseCode", 401).put("errorCode", 401);
        }
        return new Object[]{200, new JSONArray().put(answer).toString()};
    }

    /** An AKA DAT for the IMSI of the AKA token (v3) or tokens (v4), bound to the key in the device attributes of a registered device. */
    private Object[] akaToken(HttpExchange exchange, String body) throws Exception {
        JSONObject request = new JSONObject(body);
        JSONArray tokens = request.optJSONArray("carrier_token_info");
        String imsi = tokens == null ? akaTokens.get(request.optString("carrier_token")) : null;
        for (int i = 0; tokens != null && i < tokens.length(); i++) {
            String tokenImsi = akaTokens.get(tokens.getJSONObject(i).optString("carrierToken"));
            if (tokenImsi != null && tokenImsi.equals(tokens.getJSONObject(i).optString("imsi"))) imsi = tokenImsi;
        }
        if (imsi == null) {
            return new Object[]{401, new JSONObject().put("error_code", "INVALID_CARRIER_TOKEN").toString()};
        }
        // The request names no device key: the attributes are those that one registered device's key opens.
        for (Map.Entry<String, KeyPair> registration : registrations.entrySet()) {
            try {
                JSONObject attributes = decryptAttributes(registration.getKey(), registration.getValue(), request.getString("Device_Attributes"));
                return issueDat(request, attributes, new JSONObject().put("imsi", imsi));
            } catch (Exception e) {
                // another device's key
            }
        }
        return new Object[]{400, new JSONObject().put("error_code", "RECORD_NOT_FOUND").put("error_description", "device not registered").toString()};
    }

    /** An authorization code for the subscriber of the AKA DAT in X-DAT, when the request is PoP-signed with its key and names its IMSI. */
    private Object[] networkDeviceAuth(HttpExchange exchange, String body) throws Exception {
        String dat = exchange.getRequestHeaders().getFirst("X-DAT");
        JSONObject network = dat == null || !verify(dat) ? null
                : json(dat.split("\\.")[1]).optJSONObject("network");
        if (network == null || !verifyPop(exchange, body, dat)
                || !network.optString("imsi").equals(new JSONObject(body).getJSONObject("device").getString("imsi"))) {
            return new Object[]{401, new JSONObject().put("sys_error_code", "invalid_dat").put("sys_error_detail", "AKA DAT or PoP refused").toString()};
        }
        authenticatedDevices.add(new JSONObject(body).getJSONObject("device"));
        String code = UUID.randomUUID().toString();
        authorizationCodes.put(code, UUID.randomUUID().toString());
        return new Object[]{200, new JSONObject().put("authorization_code", code).put("sys_txn_id", authorizationCodes.get(code)).toString()};
    }

    private Object[] remPayload(HttpExchange exchange, String body) throws Exception {
        String dat = exchange.getRequestHeaders().getFirst("authorization");
        if (dat == null || !verify(dat)) {
            return new Object[]{401, new JSONObject().put("error_code", "INVALID_DAT").toString()};
        }
        if (!verifyPop(exchange, body, dat)) {
            return new Object[]{401, new JSONObject().put("error_code", "INVALID_POP").toString()};
        }
        remReports.add(new JSONObject(body));
        return new Object[]{200, "{}"};
    }

    private Object[] analyticsEvent(HttpExchange exchange, String body) throws Exception {
        String dat = exchange.getRequestHeaders().getFirst("authorization");
        if (dat == null || !verify(dat)) {
            return new Object[]{401, new JSONObject().put("error_code", "INVALID_DAT").toString()};
        }
        JSONObject event = new JSONObject(body);
        event.getString("event_type");
        synchronized (analyticsEvents) {
            analyticsEvents.add(event);
        }
        return new Object[]{200, "{}"};
    }

    /**
     * The PoP JWT: RS256 over header.payload with the key in the DAT's cnf (PEM), unexpired, and
     * its edts the SHA-256 (hex, or Base64url when its header says "hash":"Base64") of the values of
     * the headers named in ehts ("http-method" the request's method), then the body.
     */
    private boolean verifyPop(HttpExchange exchange, String body, String dat) throws Exception {
        String pop = exchange.getRequestHeaders().getFirst("x-authorization");
        String[] parts = pop == null ? new String[0] : pop.split("\\.");
        if (parts.length != 3) return false;
        Base64.Decoder url = Base64.getUrlDecoder();
        String pem = json(dat.split("\\.")[1]).getString("cnf");
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der)));
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        if (!signature.verify(url.decode(parts[2]))) return false;
        JSONObject claims = json(parts[1]);
        if (claims.getLong("exp") <= System.currentTimeMillis() / 1000L) return false;
        boolean base64 = json(parts[0]).optString("hash").equals("Base64");
        StringBuilder covered = new StringBuilder();
        for (String name : claims.getString("ehts").split(";")) {
            covered.append(name.equals("body") ? (base64 ? body : body.replace("\\", ""))
                    : name.equals("http-method") ? exchange.getRequestMethod() : exchange.getRequestHeaders().getFirst(name));
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(covered.toString().getBytes(StandardCharsets.UTF_8));
        return claims.getString("edts").equals(base64 ? Base64.getUrlEncoder().withoutPadding().encodeToString(hash)
                : String.format("%064x", new BigInteger(1, hash)));
    }

    /** A JWT's header or payload: Base64url-encoded JSON. */
    private static JSONObject json(String segment) throws Exception {
        return new JSONObject(new String(Base64.getUrlDecoder().decode(segment), StandardCharsets.UTF_8));
    }

    private String sign(JSONObject payload) throws Exception {
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String input = url.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + url.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signingKeys.getPrivate());
        signature.update(input.getBytes(StandardCharsets.UTF_8));
        return input + "." + url.encodeToString(signature.sign());
    }

    /** An unexpired DAT with this server's signature. */
    public boolean verify(String dat) throws Exception {
        String[] parts = dat.split("\\.");
        if (parts.length != 3) return false;
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(signingKeys.getPublic());
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        if (!signature.verify(Base64.getUrlDecoder().decode(parts[2]))) return false;
        JSONObject payload = json(parts[1]);
        return payload.getLong("exp") > System.currentTimeMillis() / 1000L;
    }
}
