/*
 * Represents one PC KYC session on the client. A session is built either from a JSON info string
 * or from explicit connector parameters. It tracks the session status and the required versus
 * uploaded media sources, and it saves and restores itself as a JSON string through exportSession
 * and importSession. The signing key is held either as a KeyStore alias or as an encrypted private
 * key inside the session data: exportSession reads it through the handle registry, and
 * prepareKeyHandle turns the stored data back into a registered handle. sessionId must be set
 * before either step, because its bytes are passed to both encryption and decryption.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PCKYCSession {
    /**
     * URL of the PC KYC connector, stored without a trailing slash
     */
    String connectorUrl;
    String systemId;
    /**
     * Stays UNDEFINED until a status is assigned within the package or restored by importSession.
     */
    SessionStatus status = SessionStatus.UNDEFINED;

    byte[] publicKey;
    /**
     * exportSession treats 0 as having no handle and refuses to export.
     */
    long keyHandle;
    String keyAlias;

    String sessionId;

    /**
     * Random per instance and combined with connectorUrl to derive key handles, so an imported
     * session gets a handle value different from the one that exported it.
     */
    String localSessionId;

    private PCKYCSession() {
        localSessionId = UUID.randomUUID().toString();
        requiredSources = new HashSet<>();
        uploadedSources = new HashSet<>();
    }

    /**
     * Constants are saved by name() and restored by valueOf(), so renaming one makes older
     * exported sessions fail to import.
     */
    public enum MediaSourceType {
        VIDEO_LIVENESS_SMILE,
        VIDEO_LIVENESS_SCAN,
        PHOTO_SELFIE,
        PHOTO_PASSPORT_PAGE_2,
        PHOTO_PASSPORT_PAGE_3,
        PHOTO_PASSPORT_PAGES_2_3
    }

    /**
     * The numeric codes, not the ordinals, are saved in exported sessions and matched on import,
     * so changing a code breaks sessions that were already stored.
     */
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
        FINISHED(22),
        VERIFICATION_POSTPONED(23);


        int code;

        SessionStatus(int code) {
            this.code = code;
        }
    }

    /**
     * Holds a status together with its descriptive fields, which are assigned within the package;
     * the getters return them unchanged.
     */
    public static class ExtendedSessionStatus {
        SessionStatus sessionStatus;
        String deviceInfo;
        String analysesResults;
        String appExtra;
        String pcSystemId;
        long createdAt;
        long updatedAt;

        ExtendedSessionStatus() {
        }

        @NonNull
        public SessionStatus getSessionStatus() {
            return sessionStatus;
        }

        @Nullable
        public String getDeviceInfo() {
            return deviceInfo;
        }

        @Nullable
        public String getAnalysesResults() {
            return analysesResults;
        }

        @Nullable
        public String getAppExtra() {
            return appExtra;
        }

        @Nullable
        public String getPcSystemId() {
            return pcSystemId;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public long getUpdatedAt() {
            return updatedAt;
        }

        @Override
        public String toString() {
            return "ExtendedSessionStatus{" +
                    "sessionStatus=" + sessionStatus +
                    ", deviceInfo='" + deviceInfo + '\'' +
                    ", analysisResults='" + analysesResults + '\'' +
                    ", appExtra='" + appExtra + '\'' +
                    ", pcSystemId='" + pcSystemId + '\'' +
                    ", createdAt=" + createdAt +
                    ", updatedAt=" + updatedAt +
                    '}';
        }
    }

    /**
     * Media sources required for the session
     */
    Set<MediaSourceType> requiredSources;
    /**
     * Kept separate from requiredSources, so the two sets together show which required media are
     * still missing.
     */
    Set<MediaSourceType> uploadedSources;


    /**
     * Extra application data attached to the session
     */
    JSONObject appExtra;

    /**
     * Between export and import this holds the CryptoStoreUtils-encoded form, not the raw
     * encrypted bytes; prepareKeyHandle decodes it before checking the checksum.
     */
    byte[] encryptedPrivateKey;
    String privateKeyChecksum;

    byte[] challenge;
    long challengeValidity;

    String analyserType;

    @NonNull
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Any failure, whether a missing URL key, a non-object app_extra or malformed JSON, is
     * rethrown as a RuntimeException whose message starts with the QR code error text.
     */
    PCKYCSession(@NonNull String info) {
        this();
        try {
            JSONObject object = new JSONObject(info);
            if (!object.has("pc-kyc-connector-url")) {
                throw new Exception("Missing URL to interact with KYC-Connector");
            }
            connectorUrl = object.getString("pc-kyc-connector-url");
            // Only one trailing slash is stripped, so a value ending in "//" keeps a single slash.
            if (connectorUrl.endsWith("/")) {
                connectorUrl = connectorUrl.substring(0, connectorUrl.length() - 1);
            }
            if (object.has("app_extra")) {
                appExtra = object.getJSONObject("app_extra");
            } else {
                // A missing app_extra becomes an empty object, so exportSession always writes an
                // object.
                appExtra = new JSONObject("{}");
            }
            if (object.has("system_id")) {
                systemId = object.getString("system_id");
            } else {
                systemId = null;
            }
        } catch (Exception exception) {
            throw new RuntimeException("QR code data is wrong: " + exception.getMessage());
        }
    }

    PCKYCSession(@NonNull String connectorUrl, @Nullable String systemId, @Nullable String appExtra) throws RuntimeException {
        this();
        // Unlike the JSON constructor, the URL is given directly and is checked for null or
        // emptiness.
        if (connectorUrl == null || connectorUrl.isEmpty()) {
            throw new RuntimeException("The URL of PC KYC connector is required");
        }
        this.connectorUrl = connectorUrl;
        if (this.connectorUrl.endsWith("/")) {
            this.connectorUrl = this.connectorUrl.substring(0, this.connectorUrl.length() - 1);
        }
        this.systemId = systemId;
        // A null extra becomes "{}"; a JSON array string or invalid text fails the JSONObject
        // parse and is rethrown with the message below.
        if (appExtra == null) {
            appExtra = "{}";
        }
        try {
            this.appExtra = new JSONObject(appExtra);
        } catch (JSONException ex) {
            throw new RuntimeException("The app extra parameter must be a valid JSON string");
        }
    }

    @Nullable
    public String getAnalyserType() {
        return analyserType;
    }

    /**
     * Returns the internal set itself, not a copy, so a caller's changes also change the session
     * and what exportSession writes.
     */
    public Set<MediaSourceType> getSourceSet() {
        return requiredSources;
    }

    public Set<MediaSourceType> getUploadedSources() {
        return uploadedSources;
    }

    public SessionStatus getStatus() {
        return status;
    }

    /**
     * Returns null on any failure instead of throwing. It also overwrites keyAlias,
     * encryptedPrivateKey and privateKeyChecksum as a side effect, to match the key currently
     * behind keyHandle.
     */
    String exportSession() {
        JSONObject session = new JSONObject();

        try {
            if (keyHandle == 0) {
                Logger.logError("PCKYCSession", "handle is invalid");
                return null;
            }
            HandleReleaser.KeyEntry keyEntry = HandleReleaser.getEntry(keyHandle);
            if (keyEntry == null) {
                Logger.logError("PCKYCSession", "No key found by provided handle");
                return null;
            }
            // An alias-backed entry is saved only as its alias, and the in-memory encrypted key
            // fields are cleared so the two forms never coexist.
            if (keyEntry.getAlias() != null) {
                Logger.logInfo("PCKYCSession", "The key accessed by handle is stored in Android KeyStore");
                keyAlias = keyEntry.getAlias();
                encryptedPrivateKey = null;
                privateKeyChecksum = null;
            } else {
                // Uses the session id bytes with the default password, and prepareKeyHandle passes
                // the same bytes to decrypt, so sessionId must be identical on restore.
                encryptedPrivateKey = Signer.encrypt(Password.DEFAULT, sessionId.getBytes(), HandleReleaser.getKeyData(keyHandle), true);
                Logger.logDebug("PCKYCSession", "Private key encrypted, result has " + (encryptedPrivateKey == null ? 0 : encryptedPrivateKey.length) + " bytes");
                if (encryptedPrivateKey == null) {
                    Logger.logError("PCKYCSession", "Cannot export private key");
                    return null;
                }
                keyAlias = null;
                // The checksum is taken over the encrypted bytes before CryptoStoreUtils encoding,
                // which is why prepareKeyHandle decodes first and then verifies.
                privateKeyChecksum = Signer.checksum(encryptedPrivateKey);
                encryptedPrivateKey = CryptoStoreUtils.encode(encryptedPrivateKey);
            }


            JSONArray requiredSourcesArray = new JSONArray();
            for (PCKYCSession.MediaSourceType mediaSourceType : requiredSources) {
                requiredSourcesArray.put(mediaSourceType.name());
            }
            JSONArray uploadedSourcesArray = new JSONArray();
            for (PCKYCSession.MediaSourceType mediaSourceType : uploadedSources) {
                uploadedSourcesArray.put(mediaSourceType.name());
            }

            session.put("session_id", sessionId);
            if (systemId != null) {
                session.put("system_id", systemId);
            }
            session.put("required_sources", requiredSourcesArray);
            session.put("uploaded_sources", uploadedSourcesArray);
            // The numeric code is written rather than the constant name; importSession maps it
            // back.
            session.put("session_status", status.code);
            session.put("analyser_type", analyserType);
            session.put("pc_kyc_connector_url", connectorUrl);
            session.put("app_extra", appExtra);
            if (keyAlias != null) {
                session.put("key_alias", keyAlias);
                // In org.json, putting a null value removes the key, so in the alias form these
                // entries are simply absent from the output.
                session.put("public_key", null);
                session.put("private_key_checksum", null);
                session.put("encrypted_private_key", null);
            } else {
                session.put("key_alias", null);
                session.put("public_key", ByteConverter.byteToBase64String(publicKey));
                session.put("private_key_checksum", privateKeyChecksum);
                session.put("encrypted_private_key", ByteConverter.byteToBase64String(encryptedPrivateKey));
            }
            return session.toString();
        } catch (Exception ex) {
            Logger.logErrorWithThrowable("PCKYCSession", "Got exception while storing the session", ex);
            return null;
        }
    }

    /**
     * Returns null on any parse error, including a missing required key or an unknown media source
     * name. The restored key is not registered until prepareKeyHandle is called.
     */
    @Nullable
    static PCKYCSession importSession(@NonNull String json) {
        try {
            Logger.logDebug("PCKYCSession", "Importing KYC session from JSON");
            JSONObject object = new JSONObject(json);

            PCKYCSession session = new PCKYCSession();
            session.sessionId = object.getString("session_id");
            session.systemId = object.has("system_id") ? object.getString("system_id") : null;

            JSONArray requiredSources = object.getJSONArray("required_sources");
            for (int i = 0; i < requiredSources.length(); i++) {
                session.requiredSources.add(MediaSourceType.valueOf(requiredSources.getString(i)));
            }

            JSONArray uploadedSources = object.getJSONArray("uploaded_sources");
            for (int i = 0; i < uploadedSources.length(); i++) {
                session.uploadedSources.add(MediaSourceType.valueOf(uploadedSources.getString(i)));
            }

            // restore session status
            int statusCode = object.getInt("session_status");
            SessionStatus[] statuses = SessionStatus.values();
            // Every constant is scanned for the stored code, and an unmatched code is left as
            // UNDEFINED; for example 22 gives FINISHED, while 99 gives UNDEFINED.
            session.status = SessionStatus.UNDEFINED;
            for (SessionStatus sessionStatus : statuses) {
                if (statusCode == sessionStatus.code) {
                    session.status = sessionStatus;
                }
            }

            // Read as stored; exportSession wrote the already trimmed URL.
            session.connectorUrl = object.getString("pc_kyc_connector_url");
            // the key is referenced by its KeyStore alias
            if (object.has("key_alias") && !object.isNull("key_alias")) {
                session.keyAlias = object.getString("key_alias");
                session.publicKey = Signer.getPublicKey(session.keyAlias);
                session.privateKeyChecksum = null;
                session.encryptedPrivateKey = null;
            } else {
                // the key is stored encrypted inside the session data
                session.keyAlias = null;
                // Only the Base64 layer is removed here; the CryptoStoreUtils layer stays until
                // prepareKeyHandle.
                session.publicKey = ByteConverter.base64ToByte(object.getString("public_key"));
                session.privateKeyChecksum = object.getString("private_key_checksum");
                session.encryptedPrivateKey = ByteConverter.base64ToByte(object.getString("encrypted_private_key"));
            }
            session.appExtra = object.getJSONObject("app_extra");
            // isNull also returns true for an absent key, so an analyser type that was null at
            // export comes back as null.
            session.analyserType = object.isNull("analyser_type") ? null : object.getString("analyser_type");
            return session;
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCKYCSession", "Exception caught while restoring the session", e);
            return null;
        }
    }

    /**
     * Makes sure the key handle refers to a key entry, registering it from the key alias
     * or from the decrypted private key when needed
     *
     * @return <code>true</code> in case of handle refers some key entry, false in other case
     */
    boolean prepareKeyHandle() {
        // the handle may already be registered
        if (HandleReleaser.contains(keyHandle)) {
            // An already registered handle is reused without touching the alias or the encrypted
            // key.
            Logger.logDebug("PCKYCSession", "Handle exists: " + keyHandle);
            return true;
        }
        // The alias form needs no decryption: a new handle is derived from localSessionId plus
        // connectorUrl and mapped to the alias.
        if (keyAlias != null) { // the key is stored in the Android KeyStore
            keyHandle = Signer.toHandle(localSessionId + connectorUrl);
            Logger.logDebug("PCKYCSession", "Adding new handle " + keyHandle + " with alias " + keyAlias);
            HandleReleaser.registerAlias(keyHandle, keyAlias);
            return true;
        }
        // trying to setup the key values
        if (encryptedPrivateKey == null || encryptedPrivateKey.length == 0) {
            // Reached when there is neither an alias nor encrypted key data, so no handle can be
            // built.
            Logger.logDebug("PCKYCSession", "No handle, no encrypted private key available");
            return false;
        }
        // unwrapping the key
        byte[] keyData = CryptoStoreUtils.decode(encryptedPrivateKey);
        // A checksum mismatch stops the process before decryption, so corrupted or altered data is
        // never registered.
        if (!Signer.verifyChecksum(privateKeyChecksum, keyData)) {
            Logger.logDebug("PCKYCSession", "Checksum for private key validation failed");
            return false;
        }
        // Decryption needs the same session id bytes and default password that exportSession used;
        // a null result means the data does not match them.
        byte[] keyValue = Signer.decrypt(Password.DEFAULT, sessionId.getBytes(), keyData, true);
        if (keyValue != null) {
            // The handle is assigned to the field and registered only after decryption has
            // succeeded, so a failed attempt leaves keyHandle unchanged.
            long varHandle = keyHandle = Signer.toHandle(localSessionId + connectorUrl);
            HandleReleaser.registerKey(varHandle, keyValue);
            return true;
        }
        Logger.logDebug("PCKYCSession", "Could not decrypt the private key with default password");
        return false;

    }
}
