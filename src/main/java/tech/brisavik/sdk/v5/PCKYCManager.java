package tech.brisavik.sdk.v5;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCErrorsCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Class providing tools for building and managing verification sessions
 */

public class PCKYCManager {

    /**
     * Interface to be implemented for handling the creation of a new session
     */
    public interface SessionCallback extends PCErrorsCallback {
        /**
         * Called when request was successful. On return of the method information about
         * the verification procedure is provided
         *
         * @param session the session that was created
         */
        void success(@NonNull PCKYCSession session);
    }

    /**
     * Interface to be implemented for handling the receiving information about a
     * verification session
     */
    public interface SessionStatusCallback extends PCErrorsCallback {
        /**
         * Called when request was successful. On return information about the
         * verification procedure is provided
         *
         * @param session the session for which the information is received
         * @param sessionStatus object containing the information
         */
        void success(@NonNull PCKYCSession session, @NonNull PCKYCSession.ExtendedSessionStatus sessionStatus);
    }

    /**
     * Interface to be implemented for handling the receiving the status history of
     * a verification session
     */
    public interface StatusHistoryCallback extends PCErrorsCallback {
        /**
         * Called when request was successful. On return an array with statuses of the session
         * at a particular moment of the session lifetime is received
         *
         * @param session the session for which the status history is obtained
         * @param statuses the statuses held by the session during its lifetime
         * @param timestamps the session statuses' timestamps
         */
        void success(@NonNull PCKYCSession session, @NonNull PCKYCSession.SessionStatus[] statuses,
                     @NonNull long[] timestamps);
    }

    /**
     * Interface to be implemented for handling the uploading of a verification information
     */
    public interface UploadMediaCallback extends PCErrorsCallback {
        /**
         * Called when request was successful. On return an object with information about
         * the session procedure is received
         *
         * @param session the session that is associated with the verification information that
         *                was uploaded
         */
        void success(@NonNull PCKYCSession session);
    }

    /**
     * Interface to be implemented for handling the receiving OCR result outcomes
     */
    public interface OCRResultsCallback extends PCErrorsCallback {
        /**
         * Called when request was successful. On return an object with the OCR results is received
         *
         * @param session the verification procedure for which the OCR results are received
         * @param ocrResults the OCR results
         */
        void success(@NonNull PCKYCSession session, @NonNull String ocrResults);
    }

    /**
     * Interface to be implemented for handling the receiving the list of required sources
     */
    public interface RequiredSourcesCallback extends PCErrorsCallback {
        /**
         * Called when request was successful
         *
         * @param session the session for which the list of required sources is received
         * @param sources the list of required sources
         */
        void success(@NonNull PCKYCSession session, @NonNull List<PCKYCSession.MediaSourceType> sources);
    }

    /**
     * Interface to be implemented for handling the OCR results processing
     */
    public interface HandleOCRResultsCallback extends PCErrorsCallback {
        /**
         * Called when request was successful
         *
         * @param session the session for which the OCR results were handled
         */
        void success(@NonNull PCKYCSession session);
    }

    /**
     * Interface to be implemented for handling the receiving of the {@link PCUser}
     * object
     */
    public interface GetPCUserCallback extends PCErrorsCallback {
        /**
         * Called when request was successful
         *
         * @param session the session for which the {@link PCUser} was received
         * @param pcUser the {@link PCUser} object
         */
        void success(@NonNull PCKYCSession session, @NonNull PCUser pcUser);

    }

    /**
     * Method for creating a new verification session from a string containing the session data.
     * On success, a {@link SessionCallback#success} will be called.
     *
     * @param sessionData the string containing the session data, e.g. the KYC URL contained
     *                    in <code>QR</code> code
     * @param pushId the push notification ID of the device
     * @param pushServiceType the type of push notification used by the device
     * @param callback the object which implements callback methods
     */
    public static void startSession(@NonNull String sessionData, @Nullable String pushId,
                                    @Nullable PCPushServiceType pushServiceType, @NonNull SessionCallback callback)
    {
        // Any failure while building or starting the session, including one thrown by the
        // PCKYCSession constructor, reaches the callback as PCError 7. Nothing is rethrown to the
        // caller.
        try {
            PCKYCSession session = new PCKYCSession(sessionData);
            createSession(session, pushId, pushServiceType, callback);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCKYCManager", "Caught exception while trying to create session", e);
            callback.error(new PCError(7), null);
        }
    }

    /**
     * Method for creating a new verification session from a string containing a PC KYC URL and
     * user's system ID.
     * On success, a {@link SessionCallback#success} will be called.
     *
     * @param KYCConnectorUrl the KYC URL contained in <code>QR</code> code
     * @param systemId the user's system ID
     * @param appExtra the additional information to be sent with the session, such as
     *                 user's login, e-mail address, phone number, etc.
     * @param pushId the push notification ID of the device
     * @param pushServiceType the type of push notification used by the device
     * @param callback the object which implements callback methods
     */
    public static void startSession(@NonNull String KYCConnectorUrl, @Nullable String systemId,
                                    @NonNull String appExtra, @Nullable String pushId,
                                    @Nullable PCPushServiceType pushServiceType, @NonNull SessionCallback callback) {
        // As in the other overload, any exception from the constructor or from createSession is
        // reported as PCError 7 and not rethrown.
        try {
            PCKYCSession session = new PCKYCSession(KYCConnectorUrl, systemId, appExtra);
            createSession(session, pushId, pushServiceType, callback);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCKYCManager", "Caught exception while trying to create session", e);
            callback.error(new PCError(7), null);
        }
    }
    /**
     * Method for getting the extended information about verification session status.
     * On success, the {@link SessionStatusCallback#success} will be called, and it will return
     * an object containing the session state and the information gathered during the
     * verification procedure.
     *
     * @param session the information about the verification procedure in form of
     *                {@link PCKYCSession} object
     * @param callback the object which implements callback methods
     */
    public static void getSessionStatus(@NonNull PCKYCSession session, @NonNull SessionStatusCallback callback) {
        // The checks run in a fixed order: first the session id, then the key handle, and only
        // then the challenge request. The first failing check decides the error, and no network
        // call is made in that case.
        if (session.sessionId == null) {
            callback.error(new PCError(39), null);
        } else if (!session.prepareKeyHandle()) {
            callback.error(new PCError(42), null);
        } else {
            // The wrapper gets the session back once a current challenge is on it, and only then
            // sends the signed status request.
            fetchChallenge(session, new SessionStatusWrapper(callback));
        }
    }

    /**
     * Method for getting the whole status history of the verification session.
     * On success, the {@link StatusHistoryCallback#success} will be called.
     *
     * @param session the information about the verification procedure in form of {@link PCKYCSession} object
     * @param callback the object which implements callback methods
     */
    public static void getStatusHistory(@NonNull PCKYCSession session, @NonNull StatusHistoryCallback callback) {
        if (session.sessionId == null) {
            callback.error(new PCError(39), null);
        } else if (!session.prepareKeyHandle()) {
            callback.error(new PCError(42), null);
        } else {
            // The same order of checks applies as for the status. The history request itself is
            // sent from StatusHistoryWrapper once a challenge is present.
            fetchChallenge(session, new StatusHistoryWrapper(callback));
        }
    }

    /**
     * Method for upload the verification data to the session, it could be either
     * photo of the document, selfie photo or video liveness check.
     * On success, the session object will always be returned.
     *
     * @param session the information about the verification procedure in form of {@link PCKYCSession} object
     * @param data the bytes array of a verification data to upload
     * @param fileExt file extension, if null, <code>.mp4</code> for videos and <code>.jpg</code>
     *                for other sources
     * @param type {@link tech.brisavik.sdk.v5.PCKYCSession.MediaSourceType} of the data
     * @param callback the object which implements callback methods
     */
    public static void uploadMedia(@NonNull PCKYCSession session, @NonNull byte[] data,
                                   @Nullable String fileExt, @NonNull PCKYCSession.MediaSourceType type,
                                   @NonNull UploadMediaCallback callback)
    {
        // Uploads are not challenge-based. The signature covers the uploaded bytes themselves, so
        // no challenge is fetched. The type must be one of the sources recorded when the session
        // was created.
        if (session.sessionId == null) {
            callback.error(new PCError(39), null);
        } else if (!session.requiredSources.contains(type)) {
            callback.error(new PCError(41), null);
        } else if (!session.prepareKeyHandle()) {
            callback.error(new PCError(42), null);
        } else {
            Bundle bundle = buildMediaAuthBundle(session, data, type);
            HashMap<String, Object> files = new HashMap<>();
            String fileExtension = fileExt;
            // A caller-supplied fileExt is appended as given, so it must include the leading dot.
            // Without one, only the two video liveness types get ".mp4".
            if (fileExtension == null) {
                fileExtension = (type == PCKYCSession.MediaSourceType.VIDEO_LIVENESS_SMILE || type == PCKYCSession.MediaSourceType.VIDEO_LIVENESS_SCAN) ?
                        ".mp4" : ".jpg";
            }
            // Each part gets a unique name such as VIDEO_LIVENESS_SMILE_<random UUID>.mp4, so
            // repeated uploads of one type never share a name.
            files.put(type.name() + "_" + UUID.randomUUID().toString() + fileExtension, data);
            final PCNetwork requester = newRequestClient();
            requester.plainPostMultipartRequest(new Request(Request.RequestEnum.METHOD_KYC_UPLOAD_SOURCE, session.connectorUrl, session.sessionId), files, bundle,
                    new PCNetwork.ApiCallback() {
                        @Override
                        public void response(ResponseItem item) {
                            try {
                                if (item.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                                    callback.onTaskCancelled();
                                } else if (item.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                                    callback.error(null, (PCNetError)item.getResult());
                                } else {
                                    String result = (String)item.getResult();
                                    Logger.logInfo("PCKYCManager", "Got result " + result);
                                    // A response that fails isPCSuccess is reported as PCNetError 9,
                                    // and the type is not marked as uploaded.
                                    if (!requester.isPCSuccess(result)) {
                                        callback.error(null, new PCNetError(9));
                                    } else {
                                        // The type is recorded as uploaded only after the server's
                                        // answer is accepted. The stored copy is then updated, but
                                        // a failed save does not turn the upload into an error.
                                        session.uploadedSources.add(type);
                                        storeSession(session);
                                        callback.success(session);
                                    }
                                }
                            } catch (Exception e) {
                                Logger.logErrorWithThrowable("PCKYCManager", "Error parsing result", e);
                                callback.error(null, new PCNetError(9));
                            }
                        }
                        public void onTaskCreated(@NonNull PCTask task) {
                            callback.onTaskCreated(task);
                        }
                    });
        }
    }

    /**
     * Method for upload the verification data to the session, it could be either
     * photo of the document, selfie photo or video liveness check.
     * On success, the session object will always be returned.
     *
     * @param session the information about the verification procedure in form of {@link PCKYCSession} object
     * @param data the input stream pointing to the verification data to be uploaded
     * @param fileExtension file extension, if null, <code>.mp4</code> for videos and <code>.jpg</code>
     *                      for other sources
     * @param type {@link tech.brisavik.sdk.v5.PCKYCSession.MediaSourceType} of the data
     * @param callback the object which implements callback methods
     */
    public static void uploadMedia(@NonNull PCKYCSession session, @NonNull InputStream data, @Nullable String fileExtension,
                                   @NonNull PCKYCSession.MediaSourceType type, @NonNull UploadMediaCallback callback)
    {
        // The whole stream is read into memory before it is signed and sent.
        uploadMedia(session, Utilities.readStreamBytes(data), fileExtension, type, callback);
    }

    /**
     * Method for upload the verification data to the session, it could be either
     * photo of the document, selfie photo or video liveness check.
     * On success, the session object will always be returned.
     *
     * @param session the information about the verification procedure in form of {@link PCKYCSession} object
     * @param data the file pointing to the verification data to be uploaded
     * @param type {@link tech.brisavik.sdk.v5.PCKYCSession.MediaSourceType} of the data
     * @param callback the object which implements callback methods
     */
    public static void uploadMedia(@NonNull PCKYCSession session, @NonNull File data,
                                   @NonNull PCKYCSession.MediaSourceType type, @NonNull UploadMediaCallback callback)
    {
        // Only the last dot counts, so "scan.front.jpg" gives ".jpg".
        int dotIndex = data.getName().lastIndexOf('.');
        // a file name without an extension falls back to the default extension of the type
        uploadMedia(session, Utilities.readFileBytes(data),
                dotIndex >= 0 ? data.getName().substring(dotIndex) : null, type, callback);
    }

    /**
     * Method for upload the verification information sources to the session.
     * The sources are uploaded one by one, each element is removed from the map
     * before it is uploaded.
     * On success, the session object will always be returned.
     *
     * @param session the information about the verification procedure in form of {@link PCKYCSession} object
     * @param data the map with keys being the elements' types and values being the
     *             files pointing to the verification data to be uploaded
     * @param callback the object which implements callback methods
     */
    public static void uploadAllMedia(@NonNull PCKYCSession session, @NonNull HashMap<PCKYCSession.MediaSourceType, File> data,
                                      @NonNull UploadMediaCallback callback) {
        Logger.logDebug("PCKYCManager", "Uploading " + data.size() + " elements");
        Iterator<PCKYCSession.MediaSourceType> iterator = data.keySet().iterator();
        // Uploads run one at a time, and each success recurses with the shrunk map. An empty map,
        // including the one left after the last upload, reports success at once with the current
        // session.
        if (iterator.hasNext()) {
            PCKYCSession.MediaSourceType type = iterator.next();
            // The entry is removed before its upload starts. After an error, the failed type is no
            // longer in the map and only the entries not yet tried remain.
            File file = data.remove(type);
            Logger.logDebug("PCKYCManager", "Uploading data of type " + type);
            uploadMedia(session, file, type, new UploadMediaCallback() {
                @Override
                public void success(@NonNull PCKYCSession session) {
                    Logger.logDebug("PCKYCManager", "Data of type " + type + " was uploaded");
                    uploadAllMedia(session, data, callback);
                }

                @Override
                public void error(@Nullable PCError error, @Nullable PCNetError netError) {
                    // The first error ends the chain, and the remaining entries are not uploaded.
                    callback.error(error, netError);
                }
            });
        } else {
            callback.success(session);
        }
    }

    /**
     * Method for getting the OCR results returned from session once
     * the data upload is over.
     * On success, the OCR results are returned as a string
     *
     * @param session the information about the verification procedure in form of {@link PCKYCSession} object
     * @param callback the object which implements callback methods
     */
    public static void getOCRResults(@NonNull PCKYCSession session, @NonNull OCRResultsCallback callback) {

        if (session.sessionId == null) {
            callback.error(new PCError(39), null);
        } else if (!session.prepareKeyHandle()) {
            callback.error(new PCError(42), null);
        } else {
            Logger.logInfo("PCKYCManager", "getting challenge");
            fetchChallenge(session, new OCRResultsWrapper(callback));
        }
    }

    /**
     * Method for getting the list of required verification sources of the
     * session.
     * On success, the list of sources will be returned
     *
     * @param session the information about the verification procedure in form of {@link PCKYCSession} object
     * @param callback the object which implements callback methods
     */
    public static void getRequiredSources(@NonNull PCKYCSession session, @NonNull RequiredSourcesCallback callback) {
        if (session.sessionId == null) {
            callback.error(new PCError(39), null);
        } else if (!session.prepareKeyHandle()) {
            callback.error(new PCError(42), null);
        } else {
            Logger.logInfo("PCKYCManager", "getting challenge");
            fetchChallenge(session, new RequiredSourcesWrapper(session, callback));
        }
    }

    /**
     * Method for approving the OCR results provided by the OCR robot. When an
     * OCR results are returned by the session, they should be either approved or
     * declined in order to send data further for analysis.
     * On success, the session object is returned
     *
     * @param session the information about the verification procedure in form of {@link PCKYCSession} object
     * @param callback the object which implements callback methods
     */
    public static void approveOCRResults(@NonNull PCKYCSession session, @NonNull HandleOCRResultsCallback callback) {
        handleOCRResults(session, callback, true);
    }

    /**
     * Method for declining the OCR results provided by the OCR robot. When an
     * OCR results are returned by the session, they should be either approved or
     * declined in order to send data further for analysis.
     * On success, the session object is returned
     *
     * @param session the information about the verification procedure in form of {@link PCKYCSession} object
     * @param callback the object which implements callback methods
     */
    public static void declineOCRResults(@NonNull PCKYCSession session, @NonNull HandleOCRResultsCallback callback) {
        handleOCRResults(session, callback, false);
    }

    /**
     * Method for obtaining {@link PCUser} information which is used
     * further for creating transaction requests.
     * The received {@link PCUser} is activated with the session ID before it is returned
     * @param session the information about the verification procedure in form of {@link PCKYCSession} object
     * @param callback the object which implements callback methods
     */
    public static void getPCUser(@NonNull PCKYCSession session, @NonNull GetPCUserCallback callback) {
        if (session.sessionId == null) {
            callback.error(new PCError(39), null);
        } else if (!session.prepareKeyHandle()) {
            callback.error(new PCError(42), null);
        } else {
            Logger.logInfo("PCKYCManager", "getting challenge");
            fetchChallenge(session, new GetPCUserWrapper(callback, session));
        }
    }

    /**
     * Method to be called when a certain data in the session was updated and, thus, must be
     * resaved
     * @param session the session to be stored, must have valid key handle
     * @return true if successful, false otherwise
     */
    public static boolean storeSession(@NonNull PCKYCSession session) {
        // Only a session with a usable key handle is saved.
        if (!session.prepareKeyHandle()) {
            return false;
        }
        SharedPreferences prefs = PCSDK.getInstance().getContext().
                getSharedPreferences("prefs_kyc_sessions", Context.MODE_PRIVATE);
        // The limit counts every stored entry, including one already stored under this session's
        // id. So at 1024 entries, even resaving an existing session returns false.
        if (prefs.getAll().size() >= 1024) {
            Logger.logWarning("PCKYCManager", "The limit of sessions to be stored exceeded");
            return false;
        }
        String data = session.exportSession();
        if (data == null) {
            Logger.logWarning("PCKYCManager", "Cannot export session data to be stored");
            return false;
        }
        // Sessions are keyed by session id, so saving again overwrites the earlier copy. apply()
        // updates the preferences in memory at once and writes to disk in the background, so true
        // does not mean the data is on disk yet.
        prefs.edit().putString(session.sessionId, data).apply();
        return true;
    }

    /**
     * Method for closing the verification session
     *
     * @param session the information about the verification procedure in form of {@link PCKYCSession} object
     */
    public static void closeSession(@NonNull PCKYCSession session) {
        // The stored copy is removed first, while the id needed as its key is still set.
        // Afterwards the session has no id, so every call taking it fails the session-id check.
        // Exceptions here are only logged.
        try {
            SharedPreferences prefs = PCSDK.getInstance().getContext().
                    getSharedPreferences("prefs_kyc_sessions", Context.MODE_PRIVATE);
            prefs.edit().remove(session.sessionId).apply();
            // The handle is released while its value is still on the session, and only then reset
            // to 0.
            HandleReleaser.release(session.keyHandle);
            session.encryptedPrivateKey = null;
            session.publicKey = null;
            session.sessionId = null;
            session.keyHandle = 0;
            session.privateKeyChecksum = null;
            session.status = PCKYCSession.SessionStatus.UNDEFINED;
            session.analyserType = null;
            session.uploadedSources.clear();
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCKYCManager", "Caught exception while closing the session", e);
        }
    }

    /**
     * Returns the list of <i>all</i> sessions that are stored
     *
     * @return the complete list of sessions that were stored, empty if none
     */
    @NonNull
    public static List<PCKYCSession> listSessions() {
        List<PCKYCSession> sessionList = new ArrayList<>();
        Context context = PCSDK.getInstance().getContext();
        SharedPreferences prefs = context.getSharedPreferences("prefs_kyc_sessions", Context.MODE_PRIVATE);
        // An entry that cannot be imported is skipped. An exception stops the loop and returns the
        // sessions collected so far.
        try {
            Set<String> keys = prefs.getAll().keySet();
            for (String key : keys) {
                PCKYCSession session = PCKYCSession.importSession(prefs.getString(key, "{}"));
                if (session != null) {
                    sessionList.add(session);
                }
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCKYCManager", "Exception caught while restoring the sessions", e);
        }
        return sessionList;
    }

    /**
     * Deletes all the sessions stored by the device
     */
    public static void deleteAllRestoredSessions() {
        // Only the stored data is removed. Key handles held by session objects still in memory are
        // not released here.
        PCSDK.getInstance().getContext().
                getSharedPreferences("prefs_kyc_sessions", Context.MODE_PRIVATE).edit().clear().apply();
    }


    /**
     * Creates the session key pair, sends its public key with the device info, and on success
     * fills in the id, required sources, status and analyser type, then saves the session.
     */
    private static void createSession(@NonNull PCKYCSession session, @Nullable String pushId,
                                      @Nullable PCPushServiceType pushServiceType, @NonNull SessionCallback callback)
    {
        try {
            JSONObject requestBody = new JSONObject();
            // The push address is sent only for a non-empty push id. HMS maps to "Huawei", and any
            // other type, null included, maps to "Android".
            if (pushId != null && !pushId.isEmpty()) {
                final JSONObject pushAddress = new JSONObject();
                String deviceType = pushServiceType == PCPushServiceType.HMS ? "Huawei" : "Android";
                pushAddress.put("device_type", deviceType);
                pushAddress.put("device_push_id", pushId);
                pushAddress.put("app_id", PCSDK.getInstance().getContext().getPackageName());
                requestBody.put("push_address", pushAddress);
            }
            DeviceInfo deviceInfo = PCSDK.getInstance().deviceInfo;
            // SIM info (0x008) and location (0x010), in the API 6 layout
            final JSONObject clientInfo = deviceInfo.deviceInfoJson(0x008 | 0x010, 6);
            requestBody.put("device_info", clientInfo);
            requestBody.put("app_extra", session.appExtra);
            if (session.systemId != null) {
                requestBody.put("system_id", session.systemId);
            }
            // The key pair must exist before the request, since its public key goes into the body.
            // The alias is built from the local session id joined with the connector URL. A
            // non-zero result is passed on as the PCError code.
            int result = Signer.createKeyPair(Signer.toHandle(session.localSessionId + session.connectorUrl),
                    (publicKey, handle) -> {
                session.publicKey = publicKey;
                session.keyHandle = handle;
            });
            if (result != 0) {
                callback.error(new PCError(result), null);
                return;
            }
            requestBody.put("public_key", Base64.encodeToString(session.publicKey, Base64.NO_WRAP));
            final PCNetwork requester = newRequestClient();
            requester.plainPostRequest(new Request(Request.RequestEnum.METHOD_KYC_CREATE_SESSION, session.connectorUrl), requestBody.toString(), null,
                    new PCNetwork.ApiCallback() {
                        @Override
                        public void response(ResponseItem item) {
                            try {
                                if (item.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                                    callback.onTaskCancelled();
                                } else if (item.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                                    callback.error(null, (PCNetError)item.getResult());
                                } else {
                                    String result = (String)item.getResult();
                                    Logger.logInfo("PCKYCManager", "Got result " + result);
                                    if (requester.isPCSuccess(result)) {
                                        JSONObject root = Utilities.getNestedJson(result, "answer", "session_created");
                                        // The session id is set before the sources are parsed. If
                                        // a later step fails, the callback gets an error while the
                                        // id stays set on the object.
                                        session.sessionId = root.getString("kyc_session_id");
                                        JSONArray sources = root.getJSONArray("required_sources");
                                        for (int i = 0; i < sources.length(); ++i) {
                                            // Source names must match MediaSourceType constant
                                            // names exactly. One unknown name throws, and the
                                            // whole creation is reported as PCNetError 9.
                                            PCKYCSession.MediaSourceType type =
                                                    PCKYCSession.MediaSourceType.valueOf(sources.getString(i));
                                            session.requiredSources.add(type);
                                        }
                                        session.status = PCKYCSession.SessionStatus.CREATED;
                                        session.analyserType = root.getString("analyser_type");
                                        // A failed save is only logged, and creation still
                                        // succeeds.
                                        Logger.logInfo("PCKYCManager", "Session was stored: " + storeSession(session));
                                        callback.success(session);
                                    } else {
                                        callback.error(null, new PCNetError(9));
                                    }
                                }
                            } catch (Exception e) {
                                Logger.logErrorWithThrowable("PCKYCManager", "Error parsing result", e);
                                callback.error(null, new PCNetError(9));
                            }
                        }
                        public void onTaskCreated(@NonNull PCTask task) {
                            callback.onTaskCreated(task);
                        }
                    });
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCKYCManager", "Unexpected exception while creating a session", e);
            callback.error(new PCError(7), null);
        }
    }

    /**
     * A new requester is made for every request. Handlers that validate a response keep the
     * requester that sent it.
     */
    static PCNetwork newRequestClient() {
        return new PCNetwork("", PCSDK.getInstance().getContext());
    }

    /**
     * Calls callback.success only when session.challenge holds a challenge. A stored challenge is
     * reused until it expires, so several calls may sign the same challenge, each with its own
     * salt. The validity is multiplied by 1000 before it is compared with SdkHelper.totpClock.currentTimeMillis(): for
     * example, validity 120 keeps the challenge while now() is below 120000.
     */
    private static void fetchChallenge(@NonNull PCKYCSession session, @NonNull ChallengeCallback callback) {
        if (session.sessionId == null) {
            callback.error(new PCError(39), null);
        } else if (session.challenge != null && SdkHelper.totpClock.currentTimeMillis() < session.challengeValidity * 1000) {
            // the stored challenge is still valid
            callback.success(session);
        } else {
            final PCNetwork requester = newRequestClient();
            requester.request(new Request(Request.RequestEnum.METHOD_KYC_GET_CHALLENGE, session.connectorUrl, session.sessionId),
                    PCNetworkInteractor.TYPE_REQUEST.GET, new Bundle(),null, null,
                new PCNetwork.ApiCallback() {
                @Override
                public void response(ResponseItem item) {
                    try {
                        if (item.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                            callback.onTaskCancelled();
                        } else if (item.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                            callback.error(null, (PCNetError)item.getResult());
                        } else {
                            String result = (String)item.getResult();
                            Logger.logInfo("PCKYCManager", "Got result: " + result);
                            JSONObject resultObject = Utilities.getNestedJson(result, "answer", "challenge");
                            // The new challenge and its validity replace the old ones on the
                            // session object only; they are not saved to preferences here. This
                            // response is not passed through isPCSuccess, and any parse failure
                            // becomes PCNetError 9.
                            session.challenge = ByteConverter.base64ToByte(resultObject.getString("challenge"));
                            session.challengeValidity = resultObject.getLong("validity");
                            callback.success(session);
                        }
                    } catch (Exception e) {
                        Logger.logErrorWithThrowable("PCKYCManager", "Error parsing result", e);
                        callback.error(null, new PCNetError(9));
                    }
                }
                public void onTaskCreated(@NonNull PCTask task) {
                    callback.onTaskCreated(task);
                }
            });
        }
    }

    /**
     * Implemented by the request wrappers. success is called only when the session carries a
     * challenge that has not expired.
     */
    interface ChallengeCallback extends PCErrorsCallback {

        void success(PCKYCSession session);
    }

    /**
     * Builds the signed headers for challenge-based requests. 32 fresh random bytes of salt are
     * appended to the challenge, so a 16-byte challenge gives a 48-byte buffer to sign. The salt
     * is sent in PC-Salt next to the signature.
     */
    static Bundle buildAuthBundle(PCKYCSession session) {
        Bundle bundle = new Bundle();
        try {
            byte[] salt = new byte[32];
            new SecureRandom().nextBytes(salt);
            // the challenge followed by the salt is signed
            byte[] toBeSigned = new byte[session.challenge.length + salt.length];
            System.arraycopy(session.challenge, 0, toBeSigned, 0, session.challenge.length);
            System.arraycopy(salt, 0, toBeSigned, session.challenge.length, salt.length);
            Logger.logDebug("PCKYCManager", "handle is: " + session.keyHandle);
            Logger.logDebug("PCKYCManager", "data to sign is: " + ByteConverter.byteToHex(toBeSigned));
            Logger.logDebug("PCKYCManager", "Public key is: " + ByteConverter.byteToHex(session.publicKey));
            String signature = Signer.sign(session.keyHandle, new PCPlainDataProvider(toBeSigned));
            Logger.logDebug("PCKYCManager", "Signature is: " + signature);
            // The signer returns hex, which is converted to bytes and re-encoded in base64 for
            // the header.
            bundle.putString("PC-Signature", ByteConverter.byteToBase64String(ByteConverter.hexStr2Bytes(signature)));
            bundle.putString("PC-Salt", ByteConverter.byteToBase64String(salt));
        } catch (Exception e) {
            // Failures are only logged. The bundle comes back without the headers not yet set, and
            // the caller still sends the request.
            Logger.logErrorWithThrowable("PCKYCManager", "Got exception while constructing headers for auth", e);
        }
        return bundle;
    }

    /**
     * For uploads, the signature covers the raw media bytes with no challenge or salt. The source
     * type goes in its own header.
     */
    private static Bundle buildMediaAuthBundle(@NonNull PCKYCSession session, @NonNull byte[] source,
                                               @NonNull PCKYCSession.MediaSourceType sourceType)
    {
        Bundle bundle = new Bundle();
        try {
            Logger.logDebug("PCKYCManager", "handle is: " + session.keyHandle);
            Logger.logDebug("PCKYCManager", "Public key is: " + ByteConverter.byteToHex(session.publicKey));
            String signature = Signer.sign(session.keyHandle, new PCPlainDataProvider(source));
            Logger.logDebug("PCKYCManager", "Signature is: " + signature);
            bundle.putString("PC-Signature", ByteConverter.byteToBase64String(ByteConverter.hexStr2Bytes(signature)));
            bundle.putString("PC-Source-Type", sourceType.name());
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCKYCManager", "Got exception while constructing headers for auth", e);
        }
        return bundle;
    }

    /**
     * approve only chooses which of the two OCR endpoints the wrapper calls; the checks and the
     * challenge step are the same for both.
     */
    private static void handleOCRResults(@NonNull PCKYCSession session,
                                         @NonNull HandleOCRResultsCallback callback,
                                         boolean approve) {
        if (session.sessionId == null) {
            callback.error(new PCError(39), null);
        } else if (!session.prepareKeyHandle()) {
            callback.error(new PCError(7), null);
        } else {
            Logger.logInfo("PCKYCManager", "getting challenge");
            fetchChallenge(session, new HandleOCRResultsWrapper(approve, callback, session));
        }
    }
}
