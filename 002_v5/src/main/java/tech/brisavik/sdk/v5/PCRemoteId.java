/*
 * Runs one remote identity-verification session against a KYC connector server and keeps it on the
 * device between app runs. An object comes from importFromQR, the public constructor or
 * restoreSession, and openSession then generates a key pair, posts the public key with device info
 * and app extra data, and records the returned session id and required media sources. Every later
 * call needs that session id and a usable private key handle (checked by checkHandle). Media
 * uploads are signed over the raw bytes, while the other server calls first fetch or reuse a
 * challenge and sign the challenge plus a random salt. After each successful step storeSession
 * writes the session as JSON into SharedPreferences, keyed by session id and with the private key
 * encrypted, and restoreSession and checkHandle reverse that to rebuild the key handle.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCErrorsCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Remote identification session with the PC KYC Connector.
 *
 * You should only create a shell of it, set pcKycConnectorUrl and appExtra and then
 * use other provided methods of it.
 */

public class PCRemoteId implements Logger {
    /**
     * Tag for the static methods, which log through LogSystem; instance code logs through the
     * Logger methods d, i, e and v instead.
     */
    private static final String TAG = "PCRemoteId";

    /**
     * Used to communicate with the network
     */
    private PCNetwork networkInteractor;

    /**
     * Key handle calculation is based on this uuid
     */
    private String uuid;

    /**
     * Public key generated for this session
     */
    private byte[] publicKey;

    /**
     * URL of the PC KYC Connector server
     */
    private String pcKycConnectorUrl;

    /**
     * Additional app data sent when opening a session
     */
    private JSONObject appExtra;

    /**
     * The constant names travel as plain strings: they are sent in the PC-Source-Type header, used
     * as the upload file name prefix, written to the stored JSON and parsed back with valueOf from
     * both server answers and stored sessions, so renaming a constant breaks reading older stored
     * sessions and matching server lists.
     */
    public enum MediaSourceType {
        VIDEO_LIVENESS_SMILE, VIDEO_LIVENESS_SCAN, PHOTO_SELFIE, PHOTO_PASSPORT_PAGE_2,
        PHOTO_PASSPORT_PAGE_3, PHOTO_PASSPORT_PAGES_2_3;
    }

    /**
     * Statuses are stored and received as the numeric code, not as the name or ordinal, and both
     * restoreSession and getSessionStatus look a status up by comparing these codes.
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
        FINISHED(22);

        /**
         * Each code is distinct, so a lookup by code finds at most one constant; storeSession
         * writes this value under session_status.
         */
        private int code;
        SessionStatus(int code){
            this.code = code;
        }
    }

    /**
     * Current status of the session
     */
    private SessionStatus sessionStatus = SessionStatus.UNDEFINED;

    /**
     * Time in seconds until which the challenge will be valid
     */
    private long challengeValidity;

    /**
     * Challenge to be signed for authorised requests,
     * returned from the PC KYC Connector server
     */
    private byte[] challenge;

    /**
     * Set of media sources required by the current session
     */
    private Set<MediaSourceType> sourceSet;

    /**
     * Set of media sources that were uploaded to the backend server in current session
     */
    private Set<MediaSourceType> uploadedSources;

    /**
     * Id of the KYC Verification Session
     */
    private String sessionId;

    /**
     * Type of used biometry analyser
     */
    private String analyserType;

    /**
     * Each key in this preferences file is a session id and each value is that session's JSON;
     * listRestoredSessions treats every key as a session id, so nothing else should be written to
     * this file.
     */
    private static final String PREFS_STORAGE_NAME = "prefs_kyc_sessions";

    /**
     * storeSession counts every entry in the file, including one already saved for the same
     * session id, so once 1024 entries exist it refuses new sessions and updates of existing ones
     * alike.
     */
    private static final int SESSIONS_MAX_COUNT = 1024;

    /**
     * Handle of the generated private key for this PCRemoteId object
     */
    private long privateKeyHandle;

    /**
     * An encrypted version of the private key
     */
    private byte[] encryptedPrivateKey;

    /**
     * Checksum for the encrypted private key
     */
    private String privateKeyChecksum;

    /**
     * Shared setup for every creation path: a fresh random uuid per object feeds the key handle
     * calculation, so two objects for the same connector URL get different handles, including an
     * object rebuilt by restoreSession.
     */
    private PCRemoteId() {
        networkInteractor = new PCNetwork("", PCSDK.getInstance().getContext());
        uuid = UUID.randomUUID().toString();
        sourceSet = new HashSet<>();
        uploadedSources = new HashSet<>();
    }

    /**
     * A function to be used to create a PCRemoteId object using data from QR-code
     *
     * @param qrData - JSON data to be used to parametrise an object
     * @return an instance of a PCRemoteId object if the URL and app_extra fields are present,
     * otherwise - null
     */
    @Nullable
    public static PCRemoteId importFromQR(@NonNull String qrData) {
        // Every failure here, whether invalid JSON, a missing key or a value of the wrong type, is
        // caught, logged and turned into a null return, so callers only need a null check.
        try {
            PCRemoteId remoteId = new PCRemoteId();
            JSONObject jsonObject = new JSONObject(qrData);

            // Fill pcKycConnectorUrl and appExtra from jsonObject
            if (jsonObject.has("pc-kyc-connector-url")) {
                remoteId.pcKycConnectorUrl = jsonObject.getString("pc-kyc-connector-url");
                // The QR format uses the hyphenated key, unlike the underscored key in stored
                // sessions; only one trailing slash is removed, so a URL ending in two slashes
                // keeps one.
                if (remoteId.pcKycConnectorUrl.endsWith("/")) {
                    remoteId.pcKycConnectorUrl = remoteId.pcKycConnectorUrl.substring(0, remoteId.pcKycConnectorUrl.length() - 1);
                }
            } else {
                throw new Exception("Missing URL to interact with KYC-Connector");
            }

            // app_extra must be a JSON object; a string or array value makes getJSONObject throw,
            // which ends in the null return below.
            if (jsonObject.has("app_extra")) {
                remoteId.appExtra = jsonObject.getJSONObject("app_extra");
            } else {
                throw new Exception("Missing app extra information");
            }

            return remoteId;
        } catch (Exception e) {
            LogSystem.e(TAG, "Cannot import data from QR-code", e);
            return null;
        }
    }

    /**
     * Rebuilds an object from the JSON that storeSession saved; only the public key and the
     * encrypted private key come back, so privateKeyHandle stays zero until checkHandle decrypts
     * the key, and no challenge is restored, so the first authorised call fetches a new one. Any
     * missing field or unknown source name makes this return null while the stored entry stays in
     * place.
     */
    @Nullable
    public static PCRemoteId restoreSession(@NonNull String sessionId) {
        SharedPreferences sessionsPrefs = PCSDK.getInstance().getContext().getSharedPreferences(PREFS_STORAGE_NAME, Context.MODE_PRIVATE);
        try {
            String jsonStr = sessionsPrefs.getString(sessionId, null);
            if (jsonStr != null) {
                JSONObject jsonObject = new JSONObject(jsonStr);

                PCRemoteId remoteId = new PCRemoteId();

                remoteId.sessionId = sessionId;

                // valueOf throws IllegalArgumentException for a name that is not a MediaSourceType
                // constant, which fails the whole restore.
                JSONArray sourceSetJSON = jsonObject.getJSONArray("required_sources");
                for (int i = 0; i < sourceSetJSON.length(); i++) {
                    MediaSourceType mediaSourceType = MediaSourceType.valueOf(sourceSetJSON.getString(i));
                    remoteId.sourceSet.add(mediaSourceType);
                }

                JSONArray uploadedSourceSetJSON = jsonObject.getJSONArray("uploaded_sources");
                for (int i = 0; i < uploadedSourceSetJSON.length(); i++) {
                    MediaSourceType mediaSourceType = MediaSourceType.valueOf(uploadedSourceSetJSON.getString(i));
                    remoteId.uploadedSources.add(mediaSourceType);
                }

                int sessionStatusCode = jsonObject.getInt("session_status");
                // Starts from UNDEFINED so a code that matches no constant leaves the status
                // undefined; for example a stored 9 becomes OCR_SUCCESS, while 99 stays UNDEFINED.
                remoteId.sessionStatus = SessionStatus.UNDEFINED;
                for (SessionStatus sessionStatus: SessionStatus.values()) {
                    if (sessionStatusCode == sessionStatus.code) {
                        remoteId.sessionStatus = sessionStatus;
                    }
                }

                // The stored URL was saved after the trailing slash was removed, so it is used as
                // is.
                remoteId.pcKycConnectorUrl = jsonObject.getString("pc_kyc_connector_url");

                remoteId.publicKey = ByteConverter.base64ToByte(jsonObject.getString("public_key"));

                remoteId.appExtra = jsonObject.getJSONObject("app_extra");

                remoteId.analyserType = jsonObject.getString("analyser_type");

                remoteId.privateKeyChecksum = jsonObject.getString("private_key_checksum");

                // The stored bytes are the encoded form written by storeSession; checkHandle
                // decodes them before checking the checksum and decrypting.
                remoteId.encryptedPrivateKey = ByteConverter.base64ToByte(jsonObject.getString("encrypted_private_key"));

                return remoteId;
            }
            else {
                // Thrown only to reach the shared catch, which logs it and returns null.
                throw new Exception("No session found with id " + sessionId);
            }
        } catch (Exception e) {
            LogSystem.e(TAG, "Exception caught while restoring the session", e);
            return null;
        }
    }

    /**
     * Restores every key in the preferences file; entries that restoreSession cannot rebuild are
     * left out of the list rather than failing the call, and the list order follows the map's key
     * set, which is not defined.
     */
    @NonNull
    public static List<PCRemoteId> listRestoredSessions() {
        List<PCRemoteId> remoteIdsList = new ArrayList<>();
        SharedPreferences sessionsPrefs = PCSDK.getInstance().getContext().getSharedPreferences(PREFS_STORAGE_NAME, Context.MODE_PRIVATE);
        try {
            for (String sessionId: sessionsPrefs.getAll().keySet()) {
                PCRemoteId pcRemoteId = restoreSession(sessionId);
                if (pcRemoteId != null) {
                    remoteIdsList.add(pcRemoteId);
                }
            }
        } catch (Exception e) {
            LogSystem.e(TAG, "Exception caught while restoring the sessions", e);
        }
        return remoteIdsList;
    }

    /**
     * Clears every stored session entry in one edit; objects already in memory and keys registered
     * with HandleHelper are not touched.
     */
    public static void deleteAllRestoredSessions() {
        SharedPreferences sessionsPrefs = PCSDK.getInstance().getContext().getSharedPreferences(PREFS_STORAGE_NAME, Context.MODE_PRIVATE);
        sessionsPrefs.edit().clear().apply();
    }

    /**
     * Function to be used to initialise the PCRemoteId object. At this point no interaction
     * with remote servers happens.
     *
     * Params pcKycConnectorUrl and appExtra cannot be null.
     *
     * @param pcKycConnectorUrl URL of the PC KYC Connector server, a trailing slash is removed
     * @param appExtra additional app data as a JSON string
     */
    public PCRemoteId(@NonNull String pcKycConnectorUrl, @NonNull String appExtra) throws RuntimeException {
        // this() runs first so the network helper, uuid and source sets exist before any
        // validation can throw.
        this();
        if (pcKycConnectorUrl == null || pcKycConnectorUrl.isEmpty()) {
            throw new RuntimeException("The URL of PC KYC connector is required");
        }

        this.pcKycConnectorUrl = pcKycConnectorUrl;
        // Removes one trailing slash, the same normalisation importFromQR applies.
        if (this.pcKycConnectorUrl.endsWith("/")) {
            this.pcKycConnectorUrl = this.pcKycConnectorUrl.substring(0, this.pcKycConnectorUrl.length() - 1);
        }

        try {
            // Any text that is not a JSON object, for example an array such as [] or plain words,
            // raises JSONException here and is rethrown as a RuntimeException with a fixed
            // message.
            this.appExtra = new JSONObject(appExtra);
        } catch (JSONException e) {
            throw new RuntimeException("The app extra parameter must be a valid JSON string");
        }
    }

    /**
     * Gives a challenge for signing: without a session id it fails at once, a cached challenge is
     * reused while still valid, and otherwise a new one is requested from the server for this
     * session.
     */
    private void getChallenge(final ChallengeCallback challengeCallback) {
        if (sessionId == null) {
            challengeCallback.error(new PCError(39), null);
            return;
        }

        // challengeValidity is an absolute time in seconds and the clock reads milliseconds, hence
        // the multiplication; with validity 1000 the cached challenge is reused until the clock
        // passes 1,000,000 ms, after which a new one is fetched.
        if (challenge != null && PCSDKUtils.otpClock.currentTimeMillis() < challengeValidity * 1000) {
            challengeCallback.success(challenge, challengeValidity);
            return;
        }

        // Request a new challenge for the current session
        networkInteractor.request(
                new Request(Request.RequestEnum.METHOD_KYC_GET_CHALLENGE, pcKycConnectorUrl, sessionId),
                PCNetworkInteractor.TYPE_REQUEST.GET, new Bundle(), null, null,
                item -> {
                    try {
                        // A failed request carries a PCNetError as its result, while other
                        // responses carry the response body as a String, which decides the two
                        // casts below.
                        if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) {
                            challengeCallback.error(null, (PCNetError) item.getResult());
                        } else {
                            String result = (String)item.getResult();
                            d("Got result " + result);

                            // The answer/challenge path must contain both challenge (base64) and
                            // validity; a missing field throws and is reported through the catch
                            // below.
                            JSONObject answer = Utilities.getResultJson(result, "answer", "challenge");

                            // The cache fields are updated before the callback so later calls
                            // within the validity window skip the network request.
                            challenge = ByteConverter.base64ToByte(answer.getString("challenge"));
                            challengeValidity = answer.getLong("validity");

                            challengeCallback.success(challenge, challengeValidity);
                        }
                    } catch (Exception e) {
                        e("Error parsing result", e);
                        // Parsing failures are reported as PCNetError(9), the same code this class
                        // uses throughout for server answers it cannot accept.
                        challengeCallback.error(null, new PCNetError(9));
                    }
                });
    }

    /**
     * Builds the signature headers for challenge-based calls: the signed data is the challenge
     * followed by 32 fresh random bytes, so a 32-byte challenge gives 64 signed bytes. The salt is
     * sent alongside so the server can rebuild the same data. On any exception the error is logged
     * and the Bundle is returned as far as it was filled, possibly empty, and callers still send
     * their request.
     */
    private Bundle getAuthHeadersWithChallenge(byte[] challenge) {
        Bundle headers = new Bundle();
        try {
            byte[] tmp = new byte[32];
            // A new salt on every call makes each signature different even while the same cached
            // challenge is reused.
            new SecureRandom().nextBytes(tmp);
            byte[] salt = tmp;

            // The order matters for verification: challenge bytes first, salt bytes after them.
            byte[] data = new byte[challenge.length + salt.length];
            System.arraycopy(challenge, 0, data, 0, challenge.length);
            System.arraycopy(salt, 0, data, challenge.length, salt.length);

            i("handle is: " + privateKeyHandle);
            i("data to sign is: " + ByteConverter.byteToHex(data));
            i("Public key is: " + ByteConverter.byteToHex(publicKey));

            String signature = CryptoHelper.generateSignature(privateKeyHandle, new PCPlainDataProvider(data));

            i("Signature is: " + signature);

            // CryptoHelper returns the signature as hex text; it is turned into raw bytes and then
            // base64 for the header.
            headers.putString("PC-Signature", ByteConverter.byteToBase64String(ByteConverter.hexStr2Bytes(signature)));
            headers.putString("PC-Salt", ByteConverter.byteToBase64String(salt));
        } catch (Exception e) {
            e("Got exception", e);
        }
        return headers;
    }

    /**
     * Headers for uploads sign the whole media payload directly, with no challenge or salt, and
     * name the source type so the server knows which slot the file fills; on an exception the
     * Bundle may come back without these entries.
     */
    private Bundle getAuthHeadersForData(byte[] data, MediaSourceType type) {
        Bundle headers = new Bundle();
        try {
            i("handle is: " + privateKeyHandle);
            i("Public key is: " + ByteConverter.byteToHex(publicKey));

            String signature = CryptoHelper.generateSignature(privateKeyHandle, new PCPlainDataProvider(data));

            i("Signature is: " + signature);

            headers.putString("PC-Signature", ByteConverter.byteToBase64String(ByteConverter.hexStr2Bytes(signature)));
            headers.putString("PC-Source-Type", type.name());
        } catch (Exception e) {
            e("Got exception", e);
        }
        return headers;
    }

    /**
     * Shared body of approveOCRResults and declineOCRResults; doApprove only chooses the endpoint.
     * The order is: session id check, key handle check, challenge, then a signed POST whose
     * outcome goes to the callback.
     */
    private void handleOCRResults(final HandleOCRResultsCallback handleOCRResultsCallback, final boolean doApprove) {
        if (sessionId == null) {
            handleOCRResultsCallback.error(new PCError(39), null);
            return;
        }

        // checkHandle may decrypt a stored private key and register it here, so a restored session
        // gets its handle back before signing.
        if (!checkHandle()) {
            handleOCRResultsCallback.error(new PCError(7), null);
            return;
        }

        d("getting challenge");
        getChallenge(new ChallengeCallback() {
            @Override
            public void success(byte[] challenge, long challengeValidity) {
                d("Challenge received, performing request");

                Bundle headers = getAuthHeadersWithChallenge(challenge);

                // The body is empty; authentication is carried entirely by the signature and salt
                // headers.
                networkInteractor.plainPostRequest(new Request(doApprove ? Request.RequestEnum.METHOD_KYC_APPROVE_OCR_RESULTS : Request.RequestEnum.METHOD_KYC_DECLINE_OCR_RESULTS, pcKycConnectorUrl, sessionId),
                        "", headers, item -> {
                    try {
                        if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) {
                            handleOCRResultsCallback.error(null, (PCNetError) item.getResult());
                        } else {
                            String result = (String)item.getResult();
                            // A response that arrived but is not a PC success answer is reported
                            // as PCNetError(9) rather than success.
                            if (!networkInteractor.isPCSuccess(result)) {
                                handleOCRResultsCallback.error(null, new PCNetError(9));
                            } else {
                                d("Got result " + result);
                                handleOCRResultsCallback.success();
                            }
                        }
                    } catch (Exception e) {
                        e("Error parsing result", e);
                        handleOCRResultsCallback.error(null, new PCNetError(9));
                    }
                });
            }

            @Override
            public void error(@Nullable PCError pcError, @Nullable PCNetError pcNetError) {
                handleOCRResultsCallback.error(pcError, pcNetError);
            }
        });
    }

    /**
     * Makes sure a private key handle is usable before signing or storing. If the current handle
     * is known to HandleHelper it returns true; otherwise, if an encrypted key is held, it decodes
     * it, checks the checksum, decrypts it, recomputes the handle from uuid plus URL and registers
     * the key; with neither it returns false. Its side effect of setting privateKeyHandle is what
     * lets a restored session sign requests.
     */
    private boolean checkHandle() {
        if (HandleHelper.hasValidHandle(privateKeyHandle)){
            v("Handle exists: " + privateKeyHandle);
            return true;
        } else if(encryptedPrivateKey != null && encryptedPrivateKey.length != 0){
            byte[] decodedEncryptedPrivateKey = CryptoStoreUtils.decode(encryptedPrivateKey);

            // The checksum was computed by storeSession on the encrypted bytes before encoding, so
            // it is checked here only after decoding.
            if (!CryptoHelper.validateCheckSum(privateKeyChecksum, decodedEncryptedPrivateKey)) {
                v("Checksum for private key validation failed");
                return false;
            }

            // Mirrors the encryption in storeSession, with the same default password and the
            // session id bytes; sessionId must be set on this path, which it is for restored
            // sessions.
            byte[] decryptedPrivateKey = CryptoHelper.decryptDataWithPassword(Password.DEFAULT, sessionId.getBytes(), decodedEncryptedPrivateKey, true);

            if (decryptedPrivateKey != null) {
                // The handle comes from this object's uuid, so after a restore it differs from the
                // handle used when the session was opened.
                privateKeyHandle = CryptoHelper.calculateHandle(uuid + pcKycConnectorUrl);
                HandleHelper.addKey(privateKeyHandle, decryptedPrivateKey);
                return true;
            } else {
                v("Could not decrypt the private key with default password");
                return false;
            }
        } else {
            v("No handle, no encrypted private key available");
            return false;
        }
    }

    /**
     * Null until openSession succeeds or a session is restored, and null again after closeSession.
     */
    @Nullable
    public String getAnalyserType() {
        return analyserType;
    }

    /**
     * Can be used to return the list of required data sources for current session
     */
    public Set<MediaSourceType> getSourceSet() {
        return sourceSet;
    }

    /**
     * Also the live set; it gains a source only after an upload succeeds.
     */
    public Set<MediaSourceType> getUploadedSources() {
        return uploadedSources;
    }

    @Nullable
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Should be used to open session with PC KYC Connector backend server.
     * Generates a key pair for the session and sends its public key along with device info
     * and app extra data.
     */
    public void openSession(@Nullable String devicePushID, @NonNull SessionCallback sessionCallback) {
        // Builds the creation request, generates the session key pair, then posts the request
        // without any signature, since the server only receives the public key here. Any exception
        // before the request is sent is reported as PCError(7); errors after it arrive through the
        // response lambda.
        try {
            // Create JSONObject with push_address, device_info , public_key and app_extra fields filled
            JSONObject json = new JSONObject();

            // Fill device push id if it is present
            if (devicePushID != null && !devicePushID.isEmpty()) {
                // The push address block is added only for a non-empty push id, and its app_id is
                // this app's package name.
                JSONObject pushAddress = new JSONObject();
                pushAddress.put("device_type", "Android");
                pushAddress.put("device_push_id", devicePushID);
                pushAddress.put("app_id", PCSDK.getInstance().getContext().getPackageName());
                json.put("push_address", pushAddress);
            }

            // Fill device info
            int flags = UserFlags.KEYFLAG_COLLECT_LOCATION.intValue() |
                    UserFlags.KEYFLAG_COLLECT_SIMINFO.intValue();

            // The flags ask DeviceInfo to include location and SIM information in the device info
            // JSON.
            JSONObject deviceInfo = DeviceInfo.getInstance().deviceInfoJson(flags);
            json.put("device_info", deviceInfo);

            // Fill app extra
            json.put("app_extra", this.appExtra);

            // Handle for the generated key pair
            long theHandle = CryptoHelper.calculateHandle(uuid + pcKycConnectorUrl);

            // publicKey is read right after this call, so the lambda must have run by the time
            // generateKeyPair returns.
            int pairResult = CryptoHelper.generateKeyPair(theHandle, (publicKey, privateKeyHandle) -> {
                this.publicKey = publicKey;
                this.privateKeyHandle = privateKeyHandle;
            });

            // Zero means the pair was generated; any other value is passed on unchanged as the
            // PCError code.
            if (pairResult != 0) {
                sessionCallback.error(new PCError(pairResult), null);
                return;
            }

            // Fill publicKey
            json.put("public_key", Base64.encodeToString(publicKey, Base64.NO_WRAP));

            // Request session creation with the filled JSONObject above
            networkInteractor.plainPostRequest(new Request(Request.RequestEnum.METHOD_KYC_CREATE_SESSION, pcKycConnectorUrl),
                    json.toString(), null, item -> {
                try {
                    if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) {
                        sessionCallback.error(null, (PCNetError) item.getResult());
                    } else {
                        String result = (String)item.getResult();
                        d("Got result " + result);

                        if (networkInteractor.isPCSuccess(result)) {
                            JSONObject answer = Utilities.getResultJson(result, "answer", "session_created");

                            // sessionId is assigned before storeSession because it is both the
                            // preferences key and part of the key encryption input; fields set
                            // before a later parsing failure stay set even though the callback
                            // reports an error.
                            sessionId = answer.getString("kyc_session_id");

                            // Sources are added to the existing set; an unknown name throws and
                            // ends in PCNetError(9).
                            JSONArray sourceSetJSON = answer.getJSONArray("required_sources");
                            for (int i = 0; i < sourceSetJSON.length(); i++) {
                                MediaSourceType mediaSourceType = MediaSourceType.valueOf(sourceSetJSON.getString(i));
                                sourceSet.add(mediaSourceType);
                            }

                            // The status is set before storing so the saved entry records CREATED.
                            sessionStatus = SessionStatus.CREATED;

                            analyserType = answer.getString("analyser_type");

                            // Store remote id data
                            storeSession();

                            // storeSession's result is not checked, so this callback fires whether
                            // or not the session was written to preferences.
                            sessionCallback.success(sessionId);
                        } else {
                            sessionCallback.error(null, new PCNetError(9));
                        }
                    }
                } catch (Exception e) {
                    e("Error parsing result", e);
                    sessionCallback.error(null, new PCNetError(9));
                }
            });
        } catch (Exception e) {
            e("Unexpected exception", e);
            sessionCallback.error(new PCError(7), null);
        }
    }

    /**
     * Should be used to upload media to backend server
     *
     * This function requires a valid session ID and the handle to perform signature call
     * for the passed data.
     *
     * @param media The media data as a byte array
     * @param mediaExtension File extension including the dot; if null, a default one is chosen by type
     * @param mediaSourceType An upload source type of type enum MediaSourceType
     * @param uploadMediaCallback A class to delegate the result
     */
    public void uploadMedia(@NonNull byte[] media, @Nullable String mediaExtension, @NonNull MediaSourceType mediaSourceType, @NonNull UploadMediaCallback uploadMediaCallback) {
        // Checks run in a fixed order (session id, arguments, required source, key handle), and
        // each failure returns its own PCError code without any network call.
        if (sessionId == null) {
            uploadMediaCallback.error(new PCError(39), null);
            return;
        }

        if (media == null ||  mediaSourceType == null) {
            uploadMediaCallback.error(new PCError(40), null);
            return;
        }

        // Only types listed as required for this session are accepted; uploading a type that was
        // already uploaded is not blocked.
        if (!sourceSet.contains(mediaSourceType)) {
            uploadMediaCallback.error(new PCError(41), null);
            return;
        }

        if (!checkHandle()) {
            uploadMediaCallback.error(new PCError(7), null);
            return;
        }

        // Bundle with auth stuff
        Bundle headers = getAuthHeadersForData(media, mediaSourceType);

        // Name-Bytes map, with name format enum_type_name + '_' + uuid + extension
        HashMap<String, byte[]> mediaMap = new HashMap<>();
        String mediaTypeSuffix;
        // A caller-given extension is used verbatim and should include the dot; with none, the two
        // video types get .mp4 and every other type .jpg, so a PHOTO_SELFIE upload is named
        // PHOTO_SELFIE_, a random UUID, then .jpg.
        if (mediaExtension != null) {
            mediaTypeSuffix = mediaExtension;
        } else {
            if (mediaSourceType == MediaSourceType.VIDEO_LIVENESS_SMILE || mediaSourceType == MediaSourceType.VIDEO_LIVENESS_SCAN) {
                mediaTypeSuffix = ".mp4";
            } else {
                mediaTypeSuffix = ".jpg";
            }
        }

        // A fresh random UUID per upload keeps file names distinct even for repeated uploads of
        // one type.
        mediaMap.put(mediaSourceType.name() + '_' + UUID.randomUUID().toString() + mediaTypeSuffix, media);

        // Upload the media to the PC KYC Connector server
        Request request = new Request(Request.RequestEnum.METHOD_KYC_UPLOAD_SOURCE, pcKycConnectorUrl, sessionId);
        networkInteractor.plainPostMultipartRequest(request, mediaMap, headers, item -> {
            try {
                if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) {
                    uploadMediaCallback.error(null, (PCNetError) item.getResult());
                } else {
                    String result = (String)item.getResult();
                    d("Got result " + result);

                    if (!networkInteractor.isPCSuccess(result)) {
                        uploadMediaCallback.error(null, new PCNetError(9));
                    } else {
                        // The source is recorded and the session re-saved only after the server
                        // reports success, so a failed upload leaves the stored state unchanged.
                        uploadedSources.add(mediaSourceType);

                        storeSession();

                        uploadMediaCallback.success();
                    }
                }
            } catch (Exception e) {
                e("Error parsing result", e);
                uploadMediaCallback.error(null, new PCNetError(9));
            }
        });
    }

    public void uploadMedia(@NonNull InputStream inputStream, @Nullable String mediaExtension, @NonNull MediaSourceType mediaSourceType, @NonNull UploadMediaCallback uploadMediaCallback) {
        // Reads the whole stream into memory before delegating to the byte array overload.
        uploadMedia(Utilities.readInputStreamToByteArray(inputStream), mediaExtension, mediaSourceType, uploadMediaCallback);
    }

    public void uploadMedia(@NonNull File mediaFile, @NonNull MediaSourceType mediaSourceType, @NonNull UploadMediaCallback uploadMediaCallback) {
        byte[] data = Utilities.readFileToByteArray(mediaFile);
        // The extension is taken from the last dot: scan.front.png gives .png, a name without a
        // dot gives null and the per-type default, and a name such as .hidden gives the whole
        // name.
        String extension = mediaFile.getName().lastIndexOf('.') >= 0 ? mediaFile.getName().substring(mediaFile.getName().lastIndexOf('.')) : null;
        uploadMedia(data, extension, mediaSourceType, uploadMediaCallback);
    }

    /**
     * Uploads entries one at a time, starting the next only after the previous one succeeds, and
     * removes each entry from the caller's map as it goes. The first error stops the chain and
     * leaves the untried entries in the map; an empty map reports success at once, and success is
     * reported once, after the last upload.
     */
    public void uploadAllMedia(@NonNull final HashMap<MediaSourceType, File> dataToUpload, @NonNull final UploadMediaCallback uploadMediaCallback) {
        i("Uploading " + dataToUpload.size() + " elements");
        Iterator<MediaSourceType> iter = dataToUpload.keySet().iterator();
        if (iter.hasNext()) {
            final MediaSourceType type = iter.next();
            // Removing the entry is what moves the sequence forward, since each recursive call
            // takes a new iterator instead of reusing this one after the map changed.
            File mediaFile = dataToUpload.remove(type);

            i("Uploading data of type " + type);

            uploadMedia(mediaFile, type, new UploadMediaCallback() {
                @Override
                public void success() {
                    i("Data of type " + type  + " was uploaded");
                    uploadAllMedia(dataToUpload, uploadMediaCallback);
                }

                @Override
                public void error(@Nullable PCError pcError, @Nullable PCNetError pcNetError) {
                    uploadMediaCallback.error(pcError, pcNetError);
                }
            });
        } else {
            uploadMediaCallback.success();
        }
    }

    /**
     * Fetches the OCR result object with a challenge-signed GET and hands it to the callback as
     * JSON text, re-saving the session before the callback runs.
     */
    public void getOCRResults(@NonNull final OCRResultsCallback ocrResultsCallback) {
        if (sessionId == null) {
            ocrResultsCallback.error(new PCError(39), null);
            return;
        }

        if (!checkHandle()) {
            ocrResultsCallback.error(new PCError(7), null);
            return;
        }

        d("getting challenge");
        getChallenge(new ChallengeCallback() {
            @Override
            public void success(byte[] challenge, long challengeValidity) {
                d("Challenge received, performing request");

                Bundle headers = getAuthHeadersWithChallenge(challenge);

                networkInteractor.plainGetRequest(new Request(Request.RequestEnum.METHOD_KYC_GET_OCR_RESULTS, pcKycConnectorUrl, sessionId), headers, item -> {
                    try {
                        if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) {
                            ocrResultsCallback.error(null, (PCNetError) item.getResult());
                        } else {
                            String result = (String)item.getResult();
                            d("Got result " + result);

                            if (!networkInteractor.isPCSuccess(result)) {
                                ocrResultsCallback.error(null, new PCNetError(9));
                            } else {
                                // The object under answer/ocrResults is passed on as JSON text, so
                                // callers parse it themselves.
                                JSONObject answer = Utilities.getResultJson(result, "answer", "ocrResults");
                                String ocrResults = answer.toString();

                                d("Raw OCR results: " + ocrResults);

                                storeSession();

                                ocrResultsCallback.success(ocrResults);
                            }
                        }
                    } catch (Exception e) {
                        e("Error parsing result", e);
                        ocrResultsCallback.error(null, new PCNetError(9));
                    }
                });
            }

            @Override
            public void error(@Nullable PCError pcError, @Nullable PCNetError pcNetError) {
                ocrResultsCallback.error(pcError, pcNetError);
            }
        });
    }

    /**
     * Asks the server for the current required sources with a challenge-signed GET; the list goes
     * only to the callback and the local sourceSet is not updated from it.
     */
    public void getRequiredSources(final RequiredSourcesCallback requiredSourcesCallback) {
        if (sessionId == null) {
            requiredSourcesCallback.error(new PCError(39), null);
            return;
        }

        if (!checkHandle()) {
            requiredSourcesCallback.error(new PCError(7), null);
            return;
        }

        d("getting challenge");
        getChallenge(new ChallengeCallback() {
            @Override
            public void success(byte[] challenge, long challengeValidity) {
                d("Challenge received, performing request");

                Bundle headers = getAuthHeadersWithChallenge(challenge);

                networkInteractor.plainGetRequest(new Request(Request.RequestEnum.METHOD_KYC_GET_REQUIRED_SOURCES, pcKycConnectorUrl, sessionId), headers, item -> {
                    try {
                        if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) {
                            requiredSourcesCallback.error(null, (PCNetError) item.getResult());
                        } else {
                            String result = (String)item.getResult();
                            d("Got result " + result);

                            if (!networkInteractor.isPCSuccess(result)) {
                                requiredSourcesCallback.error(null, new PCNetError(9));
                            } else {
                                // Here only the answer object is taken and required_sources read
                                // from inside it; an unknown source name throws and is reported as
                                // PCNetError(9).
                                JSONObject answer = Utilities.getResultJson(result, "answer");
                                JSONArray sourceArray = answer.getJSONArray("required_sources");
                                List<MediaSourceType> sources = new ArrayList<>();
                                for (int i = 0; i < sourceArray.length(); i++) {
                                    MediaSourceType mediaSourceType = MediaSourceType.valueOf(sourceArray.getString(i));
                                    sources.add(mediaSourceType);
                                }
                                requiredSourcesCallback.success(sources);
                            }
                        }
                    } catch (Exception e) {
                        e("Error parsing result", e);
                        requiredSourcesCallback.error(null, new PCNetError(9));
                    }
                });
            }

            @Override
            public void error(@Nullable PCError pcError, @Nullable PCNetError pcNetError) {
                requiredSourcesCallback.error(pcError, pcNetError);
            }
        });
    }

    public void approveOCRResults(HandleOCRResultsCallback approveOCRResults) {
        // Approval goes through the shared handler with the approve endpoint selected.
        handleOCRResults(approveOCRResults, true);
    }

    public void declineOCRResults(HandleOCRResultsCallback declineOCRResults) {
        // Decline uses the same handler with the decline endpoint selected.
        handleOCRResults(declineOCRResults, false);
    }

    /**
     * Fetches the status with a challenge-signed GET and maps its numeric code to SessionStatus by
     * code, as restoreSession does.
     */
    public void getSessionStatus(@NonNull final SessionStatusCallback sessionStatusCallback) {
        if (sessionId == null) {
            sessionStatusCallback.error(new PCError(39), null);
            return;
        }

        if (!checkHandle()) {
            sessionStatusCallback.error(new PCError(7), null);
            return;
        }

        getChallenge(new ChallengeCallback() {
            @Override
            public void success(byte[] challenge, long challengeValidity) {

                Bundle headers = getAuthHeadersWithChallenge(challenge);

                networkInteractor.plainGetRequest(new Request(Request.RequestEnum.METHOD_KYC_GET_SESSION_STATUS, pcKycConnectorUrl, sessionId), headers, item -> {
                    try {
                        if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) {
                            sessionStatusCallback.error(null, (PCNetError) item.getResult());
                        } else {
                            String result = (String)item.getResult();
                            d("Got result " + result);

                            JSONObject answer = Utilities.getResultJson(result, "answer", "session_status");
                            // A code that matches no constant gives UNDEFINED, for example 15
                            // gives ANALYSED_SUCCESSFULLY while 42 gives UNDEFINED.
                            int sessionStatusCode = answer.getInt("status");
                            SessionStatus sessionStatus = SessionStatus.UNDEFINED;
                            for (SessionStatus status: SessionStatus.values()) {
                                if (status.code == sessionStatusCode) {
                                    sessionStatus = status;
                                }
                            }

                            storeSession();

                            sessionStatusCallback.success(sessionStatus);
                        }
                    } catch (Exception e) {
                        e("Error parsing result", e);
                        sessionStatusCallback.error(null, new PCNetError(9));
                    }
                });
            }

            @Override
            public void error(@Nullable PCError pcError, @Nullable PCNetError pcNetError) {
                sessionStatusCallback.error(pcError, pcNetError);
            }
        });
    }

    /**
     * Downloads the pc_key object, imports it as a PCUser and activates it with this session id.
     * An import that returns null becomes PCNetError(9), a non-zero activation result becomes a
     * PCError with that code, and only full success re-saves the session.
     */
    public void getPCUser(@NonNull final GetPCUserCallback getPCUserCallback) {
        if (sessionId == null) {
            getPCUserCallback.error(new PCError(39), null);
            return;
        }

        if (!checkHandle()) {
            getPCUserCallback.error(new PCError(7), null);
            return;
        }

        d("getting challenge");
        getChallenge(new ChallengeCallback() {
            @Override
            public void success(byte[] challenge, long challengeValidity) {
                d("Challenge received, performing request");

                Bundle headers = getAuthHeadersWithChallenge(challenge);

                networkInteractor.plainGetRequest(new Request(Request.RequestEnum.METHOD_KYC_GET_PCKEY, pcKycConnectorUrl, sessionId), headers, item -> {
                    try {
                        if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) {
                            getPCUserCallback.error(null, (PCNetError) item.getResult());
                        } else {
                            // Retrieve pc_key
                            String result = (String)item.getResult();
                            d("Got result");

                            JSONObject answer = Utilities.getResultJson(result, "answer", "pc_key");
                            String pcKey = answer.toString();

                            d("User source received");

                            // Import pc_key and activate it
                            PCUser pcUser = PCUsersManager.importUser(pcKey);
                            if (pcUser == null) {
                                getPCUserCallback.error(null, new PCNetError(9));
                            } else {
                                // Activation is tied to the session id, so it runs while sessionId
                                // is still set.
                                int activateResult = PCUsersManager.activate(pcUser, sessionId);
                                if (activateResult != 0) {
                                    getPCUserCallback.error(new PCError(activateResult), null);
                                } else {
                                    storeSession();

                                    getPCUserCallback.success(pcUser);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e("Error parsing result", e);
                        getPCUserCallback.error(null, new PCNetError(9));
                    }
                });
            }

            @Override
            public void error(@Nullable PCError pcError, @Nullable PCNetError pcNetError) {
                getPCUserCallback.error(pcError, pcNetError);
            }
        });
    }


    /**
     * Saves this session under its session id and returns whether it was written. It needs a
     * usable key handle and a free slot, then encrypts the private key, computes the checksum,
     * encodes the key and writes all fields as one JSON string. It updates encryptedPrivateKey and
     * privateKeyChecksum on the object as it goes, and it requires sessionId to be set.
     */
    public boolean storeSession() {
        if(!checkHandle()){
            return false;
        }

        // Now store the session locally
        SharedPreferences sessionsPrefs = PCSDK.getInstance().getContext().getSharedPreferences(PREFS_STORAGE_NAME, Context.MODE_PRIVATE);

        if (sessionsPrefs.getAll().size() >= SESSIONS_MAX_COUNT) {
            // too many stored sessions
            e("The limit of sessions to be stored exceeded");
            return false;
        }

        JSONObject json = new JSONObject();
        try {
            // The raw private key is fetched from HandleHelper, which checkHandle has just
            // confirmed holds the handle.
            byte[] privateKey = HandleHelper.getKeyValueByHandle(privateKeyHandle);

            // Uses the same default password and session id bytes that checkHandle uses to
            // decrypt, so the two calls must stay in step.
            encryptedPrivateKey = CryptoHelper.encryptDataWithPassword(Password.DEFAULT, sessionId.getBytes(), privateKey, true);
            v("Private key encrypted, result has " + (encryptedPrivateKey == null ? 0 : encryptedPrivateKey.length) + " bytes");

            if(encryptedPrivateKey == null){
                return false;
            }

            // The checksum covers the encrypted bytes before encoding, which is why checkHandle
            // decodes first and then validates.
            privateKeyChecksum = CryptoHelper.getSHA256(encryptedPrivateKey);
            // After this line the field holds the encoded form, the same form restoreSession reads
            // back and checkHandle expects.
            encryptedPrivateKey = CryptoStoreUtils.encode(encryptedPrivateKey);

            JSONArray sourceSetJSON = new JSONArray();
            for (MediaSourceType mediaSourceType : sourceSet) {
                sourceSetJSON.put(mediaSourceType.name());
            }

            JSONArray uploadedSourcesSetJSON = new JSONArray();
            for (MediaSourceType mediaSourceType : uploadedSources) {
                uploadedSourcesSetJSON.put(mediaSourceType.name());
            }

            json.put("required_sources", sourceSetJSON);
            json.put("uploaded_sources", uploadedSourcesSetJSON);

            // The numeric code is stored rather than the name, matching the code lookup in
            // restoreSession.
            json.put("session_status", sessionStatus.code);

            json.put("analyser_type", analyserType);

            // connector url
            json.put("pc_kyc_connector_url", pcKycConnectorUrl);

            json.put("public_key", ByteConverter.byteToBase64String(publicKey));

            json.put("app_extra", appExtra);

            json.put("private_key_checksum", privateKeyChecksum);
            json.put("encrypted_private_key", ByteConverter.byteToBase64String(encryptedPrivateKey));

            // apply writes to disk in the background and replaces any earlier entry for the same
            // session id.
            sessionsPrefs.edit().putString(sessionId, json.toString()).apply();

            return true;
        } catch (Exception e) {
            e("Got exception while storing the session", e);
            return false;
        }
    }

    /**
     * Ends the session locally: the stored entry and the registered key are removed and the
     * session fields reset. The connector URL, app extra and uuid stay, so openSession can run
     * again on the same object. Any exception is only logged.
     */
    public void closeSession() {
        try {
            SharedPreferences sessionsPrefs = PCSDK.getInstance().getContext().getSharedPreferences(PREFS_STORAGE_NAME, Context.MODE_PRIVATE);
            sessionsPrefs.edit().remove(sessionId).apply();

            HandleHelper.removeKey(privateKeyHandle);

            publicKey = null;
            // With sessionId and the encrypted key cleared, every call that checks for a session
            // id fails with PCError(39) until openSession succeeds again.
            privateKeyHandle = 0l;
            sessionId = null;
            sessionStatus = SessionStatus.UNDEFINED;
            analyserType = null;
            uploadedSources.clear();
            encryptedPrivateKey = null;
            privateKeyChecksum = null;

        } catch (Exception e) {
            e("Caught exception while closing the session");
        }
    }

    /**
     * Callback to get challenge from server
     */
    private interface ChallengeCallback extends PCErrorsCallback {
        /**
         * challengeValidity is the absolute expiry time in seconds that getChallenge compares
         * against the clock.
         */
        void success(byte[] challenge, long challengeValidity);
    }

    /**
     * Callback to get OCR results from server
     */
    public interface OCRResultsCallback extends PCErrorsCallback {
        /**
         * ocrResults is the JSON text of the answer/ocrResults object.
         */
        void success(String ocrResults);
    }

    /**
     * Callback to get required sources from server
     */
    public interface RequiredSourcesCallback extends PCErrorsCallback {
        /**
         * The list keeps the server's order and any repeated names, unlike the set held by the
         * session.
         */
        void success(List<MediaSourceType> requiredSources);
    }

    /**
     * Callbacks of function openSession
     */
    public interface SessionCallback extends PCErrorsCallback {
        // Session was opened with success, this string is the session id
        void success(@NonNull String sessionId);
    }

    /**
     * Callbacks of function uploadMedia
     */
    public interface UploadMediaCallback extends PCErrorsCallback {
        /**
         * From uploadAllMedia this fires once, after every entry has been uploaded.
         */
        void success();
    }

    /**
     *  Callbacks of function getSessionStatus
     */
    public interface SessionStatusCallback extends PCErrorsCallback {
        /**
         * Receives UNDEFINED when the server code matches no constant.
         */
        void success(SessionStatus sessionStatus);
    }

    /**
     * Callbacks of function approveOCRResults and declineOCRResults
     */
    public interface HandleOCRResultsCallback extends PCErrorsCallback {
        /**
         * Called only when the server answer passes isPCSuccess.
         */
        void success();
    }

    /**
     * Callbacks of function getPCUser
     */
    public interface GetPCUserCallback extends PCErrorsCallback {
        /**
         * The user has already been imported and activated for this session when this is called.
         */
        void success(@NonNull PCUser pcUser);
    }
}
