package app.http.client;

/**
 * Marker type; HttpRequestSender expects a CertificatePinVerifier here.
 */
public interface CertificateValidator {
}
