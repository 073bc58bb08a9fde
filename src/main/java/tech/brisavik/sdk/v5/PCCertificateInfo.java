/*
 * Holds a certificate-issue status read from a server response, plus an optional certificate
 * request and an optional issued certificate. parse reads the "answer"/"certificate_status" object
 * from the JSON body. It maps the "status" string onto Status and Base64-decodes the two optional
 * byte fields. getCertificate turns the raw bytes into an X509Certificate when called.
 */
package tech.brisavik.sdk.v5;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONObject;

public class PCCertificateInfo {

    public enum Status {
        UNDEFINED,
        CERT_REQUEST_INFO_CREATED,
        CERT_REQUEST_CREATED,
        CERT_ISSUED,
        CERT_ISSUE_ERROR,
        CERT_REVOKED,
        CERT_EXPIRED,
        INVALID,
    }

    /**
     * Current certificate status
     */
    Status status;
    byte[] certRequest;
    byte[] rawCertificate;

    PCCertificateInfo() {
    }

    static PCCertificateInfo parse(String body) {

        Status currentStatus;

        try {
            JSONObject answer = Utilities.getNestedJson(body, "answer", "certificate_status");

            // A missing or JSON-null status rejects the whole response, while an unknown status
            // string becomes UNDEFINED below.
            if (!answer.has("status") || answer.isNull("status")) {
                Logger.logError("PCCertificateInfo", "No status found in certificate info");
                return null;
            }

            String statusStr = answer.getString("status");

            try {
                // valueOf needs the exact constant name, so "cert_issued" in lower case maps to
                // UNDEFINED.
                currentStatus = PCCertificateInfo.Status.valueOf(statusStr);
            } catch (Exception e) {
                Logger.logErrorWithThrowable("PCCertificateInfo", "Unknown type of certificate status", e);
                currentStatus = PCCertificateInfo.Status.UNDEFINED;
            }

            PCCertificateInfo certificateInfo = new PCCertificateInfo();
            certificateInfo.status = currentStatus;

            // Each byte field stays null when its key is absent or JSON null, which is why the
            // getters can return null.
            if (answer.has("cert_request") && !answer.isNull("cert_request"))
                certificateInfo.certRequest = Base64.decode(answer.getString("cert_request"), Base64.DEFAULT);

            if (answer.has("certificate") && !answer.isNull("certificate"))
                certificateInfo.rawCertificate = Base64.decode(answer.getString("certificate"), Base64.DEFAULT);

            return certificateInfo;

        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCCertificateInfo", "Exception caught while parsing certificate info", e);
            return null;
        }
    }

    /**
     * @return status of certificate issue process
     */
    public Status getStatus() {
        return status;
    }

    /**
     * @return the certificate request if it exists, otherwise 'null'
     */
    public byte[] getCertRequest() {
        return certRequest;
    }

    /**
     * @return raw certificate bytes if certificate is present, otherwise 'null'
     */
    public byte[] getRawCertificate() {
        return rawCertificate;
    }

    /**
     * @return parsed certificate
     */
    public X509Certificate getCertificate() {
        // Parses again on every call; returns null when no certificate bytes were received or the
        // bytes are not valid X.509.
        try {
            if (rawCertificate == null)
                return null;

            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            return ((X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(rawCertificate)));
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCCertificateInfo", "Cannot parse certificate", e);
            return null;
        }
    }

}
