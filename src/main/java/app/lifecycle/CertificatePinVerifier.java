/*
 * Verifies an HTTPS connection in two stages. The server's certificates must first pass the
 * platform's default trust store. Then some certificate in the validated chain must have a public
 * key whose SHA-256 hash is in the configured CA fingerprint set. verify builds the default
 * X509TrustManager, wraps it in X509TrustManagerExtensions for checkPinnedFingerprints, and turns
 * any SSLException into false.
 */
package app.lifecycle;

import android.net.http.X509TrustManagerExtensions;
import android.util.Base64;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import agent.console.ControlMessageSender;
import app.http.client.CertificateValidator;
import app.util.text.TextBuilders;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;

public class CertificatePinVerifier implements CertificateValidator {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ControlMessageSender.class.getSimpleName());

    /**
     * Validates the server chain and looks for a certificate whose public key SHA-256
     * fingerprint is one of the configured CA fingerprints.
     *
     * @param eSSLSocketFactory     trust manager used to build the trusted chain
     * @param urlConnection         connection whose server certificates are checked
     * @throws SSLPeerUnverifiedException if no pinned fingerprint matches
     */
    public final boolean checkPinnedFingerprints(X509TrustManagerExtensions eSSLSocketFactory, HttpsURLConnection urlConnection)
            throws SSLException {

        // If this configured set is empty, nothing can match and the method always ends by
        // throwing SSLPeerUnverifiedException.
        Set<String> trustedCaFingerprints =
                MoboConfigInstance.get().getGlobal().getMmcConfig().getCaFingerprints();
        List<String> serverFingerprints = new LinkedList<>();

        try {
            // One digest instance is reused; each digest() call resets it, so every certificate
            // gets its own hash.
            final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            Certificate[] peerCertificates = urlConnection.getServerCertificates();
            X509Certificate[] x509Certificates =
                    Arrays.copyOf(peerCertificates, peerCertificates.length, X509Certificate[].class);

            List<X509Certificate> serverChain = new ArrayList<X509Certificate>();
            try {
                // Validation uses the default trust store, with the connection's host and "RSA" as
                // the auth type, and returns the chain that was verified; a trust failure becomes
                // SSLException.
                serverChain = eSSLSocketFactory.checkServerTrusted(x509Certificates, "RSA", urlConnection.getURL().getHost());
            } catch (CertificateException ex) {
                throw new SSLException(ex);
            }

            for (X509Certificate cert : serverChain) {
                // Hashes the encoded SubjectPublicKeyInfo, not the whole certificate, so a
                // reissued certificate with the same key still matches.
                byte[] spki = cert.getPublicKey().getEncoded();
                sha256.update(spki, 0, spki.length);
                // A 32-byte digest becomes a 44-character Base64 string with one '=' and no line
                // breaks, so configured fingerprints must use the same form.
                String fpr = Base64.encodeToString(sha256.digest(), Base64.NO_WRAP);
                // Returns on the first match; later certificates in the chain are not hashed.
                if (trustedCaFingerprints.contains(fpr)) {
                    return true;
                }
                serverFingerprints.add(fpr);
            }
        } catch (NoSuchAlgorithmException ex) {
            throw new SSLException(ex);
        }
        // Reached only when no chain entry matched; the message lists every fingerprint that was
        // tried.
        throw new SSLPeerUnverifiedException(TextBuilders.newStringBuilder("No pinned fingerprint found for ")
                .append(urlConnection.getURL().getHost())
                .append(" with fingerprints ")
                .append(serverFingerprints)
                .toString());
    }

    /**
     * Checks the connection's certificates with the default trust manager and the pinned fingerprints.
     *
     * @param httpsURLConnection connection to verify
     * @return False if the certificate is not valid or the check could not be done.
     */
    @Override
    public boolean verify(HttpsURLConnection httpsURLConnection) {

        TrustManagerFactory tmf;
        X509TrustManager x509TrustManager = null;

        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            logger.error("TrustManagerFactory.getDefaultAlgorithm() ", e);
            return false;
        }
        try {
            // Passing a null KeyStore makes the factory use the platform's default trusted CAs.
            tmf.init((KeyStore) null);
        } catch (KeyStoreException e) {
            logger.error("TrustManagerFactory.init() ", e);
            return false;
        }
        // The first X509TrustManager the factory returns is used.
        for (TrustManager trustManager : tmf.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                x509TrustManager = (X509TrustManager) trustManager;
                break;
            }
        }
        if (x509TrustManager == null) {
            logger.error("x509TrustManager not found in TrustManagerFactory ");
            return false;
        }

        X509TrustManagerExtensions eSSLSocketFactory = new X509TrustManagerExtensions(x509TrustManager);
        try {
            // The boolean result is ignored; success is signalled by the absence of an exception.
            checkPinnedFingerprints(eSSLSocketFactory, httpsURLConnection);
            logger.debug("Certificate Validated!");
            return true;
        } catch (SSLException e) {
            logger.error("TrustManagerFactory.validatePinning() ", e);
            return false;
        }
    }
}
