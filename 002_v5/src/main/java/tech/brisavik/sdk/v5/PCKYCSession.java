/*
 * Holds the state of one KYC session tied to a connector URL: its status, the required and
 * uploaded media sources, a public key, the app extra JSON and a private key kept under a numeric
 * handle. A session is built from a URL plus app extra string, from QR code JSON, or restored by
 * importFromJSON from the string that toJSON produced. toJSON encrypts the key stored under the
 * handle, using the default password and the session id bytes, then checksums and encodes it.
 * After a restore, checkHandle reverses those steps and registers the key under a new handle, so
 * it must run before the key is used.
 */
package tech.brisavik.sdk.v5;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PCKYCSession implements Logger {
    private static final String TAG = "PCKYCSession";

    /**
     * Set only by importFromJSON here; toJSON and checkHandle call getBytes on it, so both need it
     * non-null.
     */
    String sessionId;
    SessionStatus sessionStatus = SessionStatus.UNDEFINED;
    String pcKycConnectorUrl;
    byte[] publicKey;
    JSONObject appExtra;
    String analyserType;

    Set<MediaSourceType> sourceSet;
    Set<MediaSourceType> uploadedSources;

    String uuid;

    /**
     * Starts at zero and is not part of the stored JSON, so a restored session has no handle until
     * checkHandle assigns one.
     */
    long privateKeyHandle;
    long challengeValidity;
    String privateKeyChecksum;
    byte[] encryptedPrivateKey;
    byte[] challenge;

    /**
     * Each instance gets a fresh random uuid, which checkHandle combines with the URL to derive
     * the key handle.
     */
    private PCKYCSession()
    {
        uuid = UUID.randomUUID().toString();
        sourceSet = new HashSet<>();
        uploadedSources = new HashSet<>();
    }

    PCKYCSession(@NonNull String pcKycConnectorUrl, @NonNull String appExtraStr) throws RuntimeException {

        this();

        if (pcKycConnectorUrl == null || pcKycConnectorUrl.isEmpty()) {
            throw new RuntimeException("The URL of PC KYC connector is required");
        }

        this.pcKycConnectorUrl = pcKycConnectorUrl;

        if (this.pcKycConnectorUrl.endsWith("/"))
            this.pcKycConnectorUrl = this.pcKycConnectorUrl.substring(0, pcKycConnectorUrl.length() -1);

        try {
            JSONObject tempObject = new JSONObject(appExtraStr);
            appExtra = tempObject;
        } catch (JSONException _error) {
            throw new RuntimeException("The app extra parameter must be a valid JSON string");
        }
    }

    /**
     * The QR format uses the hyphenated key "pc-kyc-connector-url", unlike the stored format's
     * "pc_kyc_connector_url". Any failure, including a wrong value type, is rethrown as a
     * RuntimeException prefixed "QR-code data is wrong: ".
     */
    PCKYCSession(@NonNull String qrData) {
        this();

        try {
            JSONObject tempObject = new JSONObject(qrData);

            if (!tempObject.has("pc-kyc-connector-url"))
                throw new Exception("Missing URL to interact with KYC-Connector");

            pcKycConnectorUrl = tempObject.getString("pc-kyc-connector-url");

            if (this.pcKycConnectorUrl.endsWith("/"))
                this.pcKycConnectorUrl = this.pcKycConnectorUrl.substring(0, pcKycConnectorUrl.length() -1);

            if (!tempObject.has("app_extra"))
                throw new Exception("Missing app extra information");

            this.appExtra = tempObject.getJSONObject("app_extra");
        } catch (Exception ex) {
            throw new RuntimeException("QR-code data is wrong: " + ex.getMessage());
        }
    }

    /**
     * Returns null, after logging, if any required key is missing, a source name matches no
     * MediaSourceType constant, or any other step throws.
     */
    @Nullable
    static PCKYCSession importFromJSON(@NonNull String jsonContainerStr)
    {
        try {
            JSONObject container = new JSONObject(jsonContainerStr);

            PCKYCSession ses = new PCKYCSession();

            ses.sessionId = container.getString("session_id");

            JSONArray reqSources = container.getJSONArray("required_sources");

            for (int i = 0; i < reqSources.length(); i++) {
                ses.sourceSet.add(MediaSourceType.valueOf(reqSources.getString(i)));
            }

            JSONArray upSources = container.getJSONArray("uploaded_sources");

            for (int i = 0; i < upSources.length(); i++) {
                ses.uploadedSources.add(MediaSourceType.valueOf(upSources.getString(i)));
            }

            int sessionStatusCode = container.getInt("session_status");

            ses.sessionStatus = SessionStatus.UNDEFINED;

            // The whole enum is scanned, so a code of 22 gives FINISHED, while an unknown code
            // such as 99 leaves UNDEFINED.
            for (SessionStatus status : SessionStatus.values()) {
                if (sessionStatusCode == status.code) {
                    ses.sessionStatus = status;
                }
            }

            ses.pcKycConnectorUrl = container.getString("pc_kyc_connector_url");

            ses.publicKey = ByteConverter.base64ToByte(container.getString("public_key"));

            ses.appExtra = container.getJSONObject("app_extra");

            // toJSON stores a null analyser type by omitting the key, and isNull is true for a
            // missing key, so that case comes back as null.
            ses.analyserType = container.isNull("analyser_type") ? null : container.getString("analyser_type");

            ses.privateKeyChecksum = container.getString("private_key_checksum");
            ses.encryptedPrivateKey = ByteConverter.base64ToByte(container.getString("encrypted_private_key"));

            return ses;
        } catch (Exception e) {
            LogSystem.e(TAG, "Exception caught while restoring the session", e);
        }

        return null;
    }

    @Nullable
    public String getAnalyserType() {
        return analyserType;
    }

    /**
     * Returns the live set, so changes made through it alter the session and what toJSON writes.
     */
    public Set<MediaSourceType> getSourceSet() {
        return sourceSet;
    }

    public Set<MediaSourceType> getUploadedSources() {
        return uploadedSources;
    }

    @NonNull
    public String getSessionId() {
        return sessionId;
    }

    public SessionStatus getStatus() {
        return sessionStatus;
    }

    /**
     * Returns true when a usable key handle exists afterwards. It decodes the stored key, checks
     * it against the checksum, decrypts it and registers it, and stops with false at the first
     * failed step.
     */
    boolean checkHandle()
    {
        // If there is a valid handle already, nothing to do
        if (HandleHelper.hasValidHandle(privateKeyHandle)) {
            v("Handle exists: " + privateKeyHandle);
            return true;
        }

        if (encryptedPrivateKey == null || encryptedPrivateKey.length == 0) {
            v("No handle, no encrypted private key available");
            return false;
        }

        // Decode key
        byte[] encryptedKeyDecoded = CryptoStoreUtils.decode(encryptedPrivateKey);

        // Check key valid
        if (!CryptoHelper.validateCheckSum(privateKeyChecksum, encryptedKeyDecoded)) {
            v("Checksum for private key validation failed");
            return false;
        }

        // Try to decrypt with default password
        byte[] key = CryptoHelper.decryptDataWithPassword(Password.DEFAULT, sessionId.getBytes(), encryptedKeyDecoded, true);

        if (key == null) {
            v("Could not decrypt the private key with default password");
            return false;
        }

        // Get handle for key
        privateKeyHandle = CryptoHelper.calculateHandle(uuid + pcKycConnectorUrl);
        // Add key to handler
        HandleHelper.addKey(privateKeyHandle, key);
        return true;
    }

    public enum SessionStatus {
        UNDEFINED(0),
        CREATED(1),
        READY_TO_CHECK(2),
        ANALYSING(3),
        ANALYSING_BIOMETRY(4),
        BIOMETRY_ANALYSIS_FAILED(5),
        BIOMETRY_ANALYSIS_SUCCESS(6),
        OCR_IN_PROGRESS(7),
        OCR_FAILED(8),
        OCR_SUCCESS(9),
        OCR_APPROVED_BY_USER(10),
        OCR_REJECTED_BY_USER(11),
        VERIFYING_OCR_RESULTS(12),
        VERIFICATION_FAILED(13),
        VERIFICATION_SUCCESS(14),
        ANALYSED_SUCCESSFULLY(15),
        ANALYSIS_FAILED(16),
        WAITING_FOR_APPROVE(17),
        APPROVED(18),
        DECLINED(19),
        PCKEY_READY(20),
        PCKEY_RETRIEVING_FAILED(21),
        FINISHED(22);

        SessionStatus(int code) {
            this.code = code;
        }

        /**
         * Both toJSON and importFromJSON rely on these numbers, so changing one makes stored
         * sessions restore with a different status.
         */
        int code;
    }

    /**
     * Constants are stored by name() and read back with valueOf, so renaming one makes older
     * stored sessions fail to restore.
     */
    public enum MediaSourceType {
        VIDEO_LIVENESS_SMILE,
        VIDEO_LIVENESS_SCAN,
        PHOTO_SELFIE,
        PHOTO_PASSPORT_PAGE_2,
        PHOTO_PASSPORT_PAGE_3,
        PHOTO_PASSPORT_PAGES_2_3
    }

    String toJSON() {
        JSONObject res = new JSONObject();

        try {
            // The encrypted key overwrites the field even when the result is null, so a failed
            // call clears the previously stored encrypted key.
            encryptedPrivateKey = CryptoHelper.encryptDataWithPassword(Password.DEFAULT, sessionId.getBytes(), HandleHelper.getKeyValueByHandle(privateKeyHandle), true);
            v("Private key encrypted, result has " + (encryptedPrivateKey == null ? 0: encryptedPrivateKey.length)  + " bytes");

            if (encryptedPrivateKey == null)
                return null;

            // The checksum covers the encrypted bytes before encoding, which matches checkHandle,
            // where the bytes are decoded first and then validated.
            privateKeyChecksum = CryptoHelper.getSHA256(encryptedPrivateKey);
            encryptedPrivateKey = CryptoStoreUtils.encode(encryptedPrivateKey);

            JSONArray reqSources = new JSONArray();
            for (MediaSourceType t: sourceSet)
                reqSources.put(t.name());

            JSONArray upSources = new JSONArray();
            for (MediaSourceType t: uploadedSources)
                upSources.put(t.name());

            res.put("session_id", sessionId);
            res.put("required_sources", reqSources);
            res.put("uploaded_sources", upSources);
            res.put("session_status", sessionStatus.code);
            res.put("analyser_type", analyserType);
            res.put("pc_kyc_connector_url", pcKycConnectorUrl);
            res.put("public_key", ByteConverter.byteToBase64String(publicKey));
            res.put("app_extra", appExtra);
            res.put("private_key_checksum", privateKeyChecksum);
            res.put("encrypted_private_key", ByteConverter.byteToBase64String(encryptedPrivateKey));

            return res.toString();
        } catch (Exception ex) {
            // The error goes through the Logger e method and the caller gets null, the same as
            // when encryption fails.
            e("Got exception while storing the session", ex);
        }

        return null;
    }
}
