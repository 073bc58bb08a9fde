/*
 * Turns a certificate-status JSON response, read from answer.certificate_status, into a status
 * plus optional request and certificate bytes. parse requires a status field, maps unknown status
 * names to UNDEFINED, and Base64-decodes cert_request and certificate only when they are present
 * and not null. Any exception while parsing makes parse return null. getCertificate builds an
 * X.509 certificate from the raw bytes on each call.
 */
package tech.brisavik.sdk.v5;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONObject;

public class PCCertificateInfo {
    public enum Status {UNDEFINED, CERT_REQUEST_INFO_CREATED, CERT_REQUEST_CREATED, CERT_ISSUED, CERT_ISSUE_ERROR, CERT_REVOKED, CERT_EXPIRED, INVALID}

    Status status;
    byte[] certRequest;
    byte[] rawCertificate;

    PCCertificateInfo() {

    }

    /**
     * Returns null if the status is missing or parsing throws; the byte fields stay null when
     * their JSON keys are absent or null.
     */
    static PCCertificateInfo parse(String certificateInfoResponse) {
        try {
            JSONObject info = JsonHelper.getNestedObject(certificateInfoResponse, "answer", "certificate_status");

            String status;

            if (info.has("status") && !info.isNull("status")) {
                status = info.getString("status");
            } else {
                Logger.warn("PCCertificateInfo", "No status found in certificate info");
                return null;
            }

            Status statusEnum;

            try {
                // valueOf needs the exact enum constant name, case included; anything else becomes
                // UNDEFINED.
                statusEnum = Status.valueOf(status);
            } catch (Exception e) {
                Logger.error("PCCertificateInfo", "Unknown type of certificate status", e);
                statusEnum = Status.UNDEFINED;
            }

            PCCertificateInfo result = new PCCertificateInfo();
            result.status = statusEnum;

            if (info.has("cert_request") && !info.isNull("cert_request")) {
                result.certRequest = Base64.decode(info.getString("cert_request"), Base64.DEFAULT);
            }

            if (info.has("certificate") && !info.isNull("certificate")) {
                result.rawCertificate = Base64.decode(info.getString("certificate"), Base64.DEFAULT);
            }

            return result;

        } catch (Exception e) {
            Logger.error("PCCertificateInfo", "Exception caught while parsing certificate info", e);
        }

        return null;
    }

    public Status getStatus() {
        return status;
    }

    public byte[] getCertRequest() {
        return certRequest;
    }

    public byte[] getRawCertificate() {
        return rawCertificate;
    }

    /**
     * The raw bytes are decoded again on every call; null is returned when there are no bytes or
     * they fail to parse as X.509.
     */
    public X509Certificate getCertificate() {
        try {
            if (rawCertificate == null) return null;
            return (X509Certificate) CertificateFactory
                    .getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(rawCertificate));
        } catch (Exception e) {
            Logger.error("PCCertificateInfo", "Cannot parse certificate", e);
        }

        return null;
    }
}
