/*
 * Drives a client-side KYC session against a remote connector. It creates a session with a freshly
 * generated key pair, uploads signed media, queries the session's status, required sources and OCR
 * results, approves or declines those results, and fetches and activates a user. It also keeps
 * sessions in private SharedPreferences. Every operation is static and asynchronous and reports
 * through callbacks whose error(PCError, PCNetError) comes from PCErrorsCallback. Except for
 * session creation and uploads, each network call first goes through getChallenge, which reuses a
 * cached challenge until its validity passes, and then signs that challenge plus a random salt
 * with the session's key handle; uploads sign the media bytes instead. A session must hold the
 * server-issued id that startSession sets before any other operation proceeds, and closeSession
 * clears that id together with the stored entry and the key.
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
 * This class contains most of the main methods needed for work with various
 * KYC (Know Your Customer) sessions. Tasks such as creation of sessions and
 * submission of analysed data are performed via this class
 */
public class PCKYCManager
{
    private static final String TAG = "PCKYCManager";

    /**
     * Name of the single preferences file holding every stored session: each entry is keyed by the
     * server-issued session id and holds that session's JSON export. storeSession, closeSession,
     * listSessions and deleteAllRestoredSessions all work on this one file.
     */
    private static final String PREFS_STORAGE_NAME = "prefs_kyc_sessions";
    /**
     * Upper bound on entries in the sessions file. storeSession refuses to write once the file
     * already holds this many entries.
     */
    private static final int SESSIONS_MAX_COUNT = 1024;

    /**
     * Callback used for obtaining a challenge for the session
     */
    private interface ChallengeCallback extends PCErrorsCallback
    {
        /**
         * Called once session.challenge and session.challengeValidity hold a usable challenge,
         * whether cached or just fetched. It receives the same session instance so that signing
         * can follow directly.
         */
        void success(PCKYCSession session);
    }

    /**
     * Callback used for handling session creation
     */
    public interface SessionCallback extends PCErrorsCallback
    {
        /**
         * Receives the session with its server id, required source set, CREATED status and
         * analyser type filled in. It is delivered even when saving the session to local storage
         * failed.
         */
        void success(@NonNull PCKYCSession session);
    }

    /**
     * Callback used for obtaining KYC session status
     */
    public interface SessionStatusCallback extends PCErrorsCallback
    {
        /**
         * The status is decoded from the server's numeric code and is not written into
         * session.sessionStatus; a code that matches no enum value arrives as UNDEFINED.
         */
        void success(@NonNull PCKYCSession session, @NonNull PCKYCSession.SessionStatus sessionStatus);
    }

    /**
     * Callback used for saving media to KYC session storage
     */
    public interface UploadMediaCallback extends PCErrorsCallback
    {
        void success(@NonNull PCKYCSession session);
    }

    /**
     * Callback used for obtaining OCR results
     */
    public interface OCRResultsCallback extends PCErrorsCallback
    {
        /**
         * ocrResults is the server's answer.ocrResults object serialised back to JSON text and
         * left unparsed for the caller.
         */
        void success(@NonNull PCKYCSession session, @NonNull String ocrResults);
    }

    /**
     * Callback used for obtaining required sources list
     */
    public interface RequiredSourcesCallback extends PCErrorsCallback
    {
        /**
         * The list comes straight from the server reply, in its order. It does not change
         * session.sourceSet, so uploads stay limited to the sources granted at creation.
         */
        void success(@NonNull PCKYCSession session, @NonNull List<PCKYCSession.MediaSourceType> requiredSources);
    }

    /**
     * Callback used for approving or declining of OCR results
     */
    public interface HandleOCRResultsCallback extends PCErrorsCallback
    {
        /**
         * Receives the session after the server accepted the approval or decline; no field of the
         * session is changed by that step.
         */
        void success(@NonNull PCKYCSession session);
    }

    /**
     * Callback used for obtaining the PCUser
     */
    public interface GetPCUserCallback extends PCErrorsCallback
    {
        /**
         * pcuser has already been imported and activated against this session's id before this is
         * called.
         */
        void success(@NonNull PCKYCSession session, @NonNull PCUser pcuser);
    }

    /**
     * Starts a new KYC session
     * @param clientReference a reference which identifies user in their
     *                        sphere
     * @param pushId client push ID used for sending push notifications
     * @param callback a callback for handling operation success, error or warning
     */
    public static void startSession(@NonNull String clientReference,
                                    @Nullable String pushId,
                                    @NonNull SessionCallback callback)
    {
        // Building the session may throw; any failure there is reported as PCError(7) instead of
        // propagating to the caller.
        try
        {
            PCKYCSession session = new PCKYCSession(clientReference);
            startSession(session, pushId, callback);
        }
        catch (Exception e)
        {
            LogSystem.e(TAG, "Caught exception while trying to create session", e);
            callback.error(new PCError(7), null);
        }
    }

    /**
     * Starts a new session with a custom KYC connector
     * @param clientReference a reference which identifies user in their
     *                        sphere
     * @param connectorUrl a URL of custom KYC connector to be used for
     *                     performing operations
     * @param pushId client push ID used for sending push notifications
     * @param callback a callback for handling operation success, error or warning
     */
    public static void startSession(@NonNull String clientReference,
                                    @NonNull String connectorUrl,
                                    @Nullable String pushId,
                                    @NonNull SessionCallback callback)
    {
        try
        {
            // Same flow as the overload above, except that the session is built with the given
            // connector URL, which every later request of this session is sent to.
            PCKYCSession session = new PCKYCSession(clientReference, connectorUrl);
            startSession(session, pushId, callback);
        }
        catch (Exception e)
        {
            LogSystem.e(TAG, "Caught exception while trying to create session", e);
            callback.error(new PCError(7), null);
        }
    }

    /**
     * Obtains the status of the session, as one of the {@link tech.brisavik.sdk.v5.PCKYCSession.SessionStatus}
     * values
     * @param session the KYC session object in question
     * @param callback a callback for handling operation success, error or warning
     */
    public static void getSessionStatus(@NonNull PCKYCSession session,
                                        final @NonNull SessionStatusCallback callback)
    {
        // The id is set when the server confirms creation and is nulled by closeSession, so this
        // rejects both uncreated and closed sessions before any network traffic.
        if (session.sessionId == null)
        {
            callback.error(new PCError(39), null);
            return;
        }

        // checkHandle guards the private key handle used for signing; a session failing it is
        // refused with PCError(7) before any challenge is fetched.
        if (!session.checkHandle())
        {
            callback.error(new PCError(7), null);
            return;
        }

        // Signed GET requests need a current challenge, so the status query runs inside the
        // challenge callback; any challenge error is forwarded to the caller unchanged.
        getChallenge(session, new ChallengeCallback()
        {
            @Override
            public void success(@NonNull PCKYCSession session)
            {
                // The headers sign the challenge followed by fresh random salt, so each request
                // carries a different signature even while a cached challenge is reused.
                Bundle headers = getAuthHeadersWithChallenge(session);
                final PCNetwork network = getNetworkInteractor();

                final Request request = new Request(Request.RequestEnum.METHOD_KYC_GET_SESSION_STATUS,
                        session.pcKycConnectorUrl,
                        session.sessionId);
                network.plainGetRequest(request, headers, new IResultListener<ResponseItem>()
                {
                    @Override
                    public void onResult(final ResponseItem item)
                    {
                        try
                        {
                            // A failed transport step carries its PCNetError as the item's result,
                            // which is handed on to the caller as is.
                            if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail)
                            {
                                callback.error(null, (PCNetError) item.getResult());
                            }
                            else
                            {
                                String jsonStr = (String) item.getResult();
                                LogSystem.d(TAG, "Got result " + jsonStr);

                                // Unlike the other queries, this reply is not checked with
                                // isPCSuccess first; a missing status field makes getInt throw
                                // JSONException, which the catch reports as PCNetError(9).
                                JSONObject result = Utilities.getResultJson(jsonStr, "answer", "session_status");
                                int code = result.getInt("status");
                                PCKYCSession.SessionStatus status = PCKYCSession.SessionStatus.UNDEFINED;
                                // Linear search over all enum values. If no value carries the
                                // code, the status stays UNDEFINED rather than causing an error;
                                // if several values shared a code, the last one in declaration
                                // order would win.
                                for (PCKYCSession.SessionStatus tmp : PCKYCSession.SessionStatus.values())
                                {
                                    if (tmp.code == code)
                                    {
                                        status = tmp;
                                    }
                                }

                                // Re-saves the session after the round trip. The boolean result is
                                // ignored, so a storage failure does not affect the reported
                                // status.
                                storeSession(session);
                                callback.success(session, status);
                            }
                        }
                        catch (Exception e)
                        {
                            LogSystem.e(TAG, "Error parsing result", e);
                            callback.error(null, new PCNetError(9));
                        }
                    }
                });
            }

            @Override
            public void error(@Nullable PCError error, @Nullable PCNetError netError)
            {
                callback.error(error, netError);
            }
        });
    }

    /**
     * Saves media data to session's storage on the server for further
     * analysis
     * @param session the KYC session object in question
     * @param mediaData byte array containing media data
     * @param extension a file extension for the data provided, can be
     *                  null for automatic extension depending on
     *                  {@link tech.brisavik.sdk.v5.PCKYCSession.MediaSourceType}
     *                  provided
     * @param sourceType the type of the media to be uploaded
     * @param callback a callback for handling operation success, error or warning
     */
    public static void uploadMedia(@NonNull PCKYCSession session,
                                   @NonNull byte[] mediaData,
                                   @Nullable String extension,
                                   @NonNull PCKYCSession.MediaSourceType sourceType,
                                   @NonNull final UploadMediaCallback callback)
    {
        // The checks run in a fixed order, so a closed session reports PCError(39) even when its
        // source type would also be rejected.
        if (session.sessionId == null)
        {
            callback.error(new PCError(39), null);
            return;
        }

        // Only source types the server listed at creation may be uploaded; any other type fails
        // locally with PCError(41) and nothing is sent.
        if (!session.sourceSet.contains(sourceType))
        {
            callback.error(new PCError(41), null);
            return;
        }

        if (!session.checkHandle())
        {
            callback.error(new PCError(7), null);
            return;
        }

        // Uploads use no challenge. The signature covers the raw media bytes themselves and the
        // headers also name the source type, so the bytes sent must be exactly the bytes signed
        // here.
        Bundle headers = getAuthHeadersForData(session, mediaData, sourceType);
        final HashMap<String, byte[]> map = new HashMap<>();
        // A random UUID keeps part names distinct, so repeated uploads of the same source type
        // never share a name.
        String randomStr = UUID.randomUUID().toString();
        // A null extension is replaced by .mp4 for the two liveness video types and by .jpg for
        // every other type. A non-null extension is appended verbatim, so it must include its
        // leading dot.
        if (extension == null)
        {
            if (sourceType == PCKYCSession.MediaSourceType.VIDEO_LIVENESS_SMILE
                    || sourceType == PCKYCSession.MediaSourceType.VIDEO_LIVENESS_SCAN)
            {
                extension = ".mp4";
            }
            else
            {
                extension = ".jpg";
            }
        }
        // Example: VIDEO_LIVENESS_SCAN with a null extension gives a part named
        // VIDEO_LIVENESS_SCAN_<uuid>.mp4, while passing png instead of .png would give
        // VIDEO_LIVENESS_SCAN_<uuid>png.
        map.put(sourceType.name() + '_' + randomStr + extension, mediaData);
        final PCNetwork network = getNetworkInteractor();

        final Request request = new Request(Request.RequestEnum.METHOD_KYC_UPLOAD_SOURCE,
                session.pcKycConnectorUrl,
                session.sessionId);
        network.plainPostMultipartRequest(request, map, headers, new IResultListener<ResponseItem>()
        {
            @Override
            public void onResult(final ResponseItem item)
            {
                try
                {
                    if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail)
                    {
                        callback.error(null, (PCNetError) item.getResult());
                    }
                    else
                    {
                        // A non-failure result is expected to be the raw reply text; any other
                        // type would throw ClassCastException and end in the catch as
                        // PCNetError(9).
                        String jsonStr = (String) item.getResult();
                        LogSystem.d(TAG, "Got result " + jsonStr);

                        // A reply that arrives but is not a success per isPCSuccess is reported as
                        // PCNetError(9), and the source is not recorded as uploaded.
                        if (!network.isPCSuccess(jsonStr))
                        {
                            callback.error(null, new PCNetError(9));
                        }
                        else
                        {
                            // The source is recorded and the session saved only after a confirmed
                            // upload, so uploadedSources lists only types the server accepted
                            // through this method.
                            session.uploadedSources.add(sourceType);
                            storeSession(session);
                            callback.success(session);
                        }
                    }
                }
                catch (Exception e)
                {
                    LogSystem.e(TAG, "Error parsing result", e);
                    callback.error(null, new PCNetError(9));
                }
            }
        });
    }

    /**
     * Saves media data to session's storage on the server for further
     * analysis
     * @param session the KYC session object in question
     * @param mediaData input stream for media data
     * @param extension a file extension for the data provided, can be
     *                  null for automatic extension depending on
     *                  {@link tech.brisavik.sdk.v5.PCKYCSession.MediaSourceType}
     *                  provided
     * @param sourceType the type of the media to be uploaded
     * @param callback a callback for handling operation success, error or warning
     */
    public static void uploadMedia(@NonNull PCKYCSession session,
                                   @NonNull InputStream mediaData,
                                   @Nullable String extension,
                                   @NonNull PCKYCSession.MediaSourceType sourceType,
                                   @NonNull final UploadMediaCallback callback)
    {
        // The whole stream is read into memory first, because both the signature and the multipart
        // body need the complete byte array.
        uploadMedia(session,
                Utilities.readInputStreamToByteArray(mediaData),
                extension,
                sourceType,
                callback);
    }

    /**
     * Saves media file to session's storage on the server for further
     * analysis
     * @param session the KYC session object in question
     * @param mediaFile the file having media data
     * @param sourceType the type of the media to be uploaded
     * @param callback a callback for handling operation success, error or warning
     */
    public static void uploadMedia(@NonNull PCKYCSession session,
                                   @NonNull File mediaFile,
                                   @NonNull PCKYCSession.MediaSourceType sourceType,
                                   @NonNull final UploadMediaCallback callback)
    {
        String fileName = mediaFile.getName();
        // The extension is taken from the last dot, dot included: face.png gives .png, scan.tar.gz
        // gives .gz, and a name with no dot gives null.
        int dotIndex = fileName.lastIndexOf('.');
        // A file without extension gets one chosen by the source type
        uploadMedia(session,
                Utilities.readFileToByteArray(mediaFile),
                dotIndex >= 0 ? fileName.substring(dotIndex) : null,
                sourceType,
                callback);
    }

    /**
     * Saves multiple media files to session's storage on the server for further
     * analysis
     * @param session the KYC session object in question
     * @param mediaMap a map containing data to be uploaded where keys are data type
     *                 and values are files to be uploaded
     * @param callback a callback for handling operation success, error or warning
     */
    public static void uploadAllMedia(@NonNull final PCKYCSession session,
                                      @NonNull final HashMap<PCKYCSession.MediaSourceType, File> mediaMap,
                                      @NonNull final UploadMediaCallback callback)
    {
        // Uploads run one after another. Each call takes one entry, uploads it, and on success
        // calls itself again with the same map, so the caller's map is consumed as the chain goes.
        LogSystem.i(TAG, "Uploading " + mediaMap.size() + " elements");
        // HashMap iteration order is unspecified, so the order in which the types are uploaded is
        // unspecified too.
        Iterator<PCKYCSession.MediaSourceType> iterator = mediaMap.keySet().iterator();
        if (iterator.hasNext())
        {
            final PCKYCSession.MediaSourceType type = iterator.next();
            // The entry is removed before its upload. A fully successful chain therefore leaves
            // the map empty, while an error stops the chain with the failed entry already removed
            // and the untried entries still in the map.
            File file = mediaMap.remove(type);
            LogSystem.i(TAG, "Uploading data of type " + type);
            uploadMedia(session, file, type, new UploadMediaCallback()
            {
                @Override
                public void success(@NonNull PCKYCSession session)
                {
                    LogSystem.i(TAG, "Data of type " + type + " was uploaded");
                    // The recursion passes on the session returned by the upload, which already
                    // has the just-uploaded source recorded.
                    uploadAllMedia(session, mediaMap, callback);
                }

                @Override
                public void error(@Nullable PCError error, @Nullable PCNetError netError)
                {
                    // The first failure is reported and no further entries are tried.
                    callback.error(error, netError);
                }
            });
        }
        else
        {
            // An empty map, whether passed in or reached after the last upload, ends in success.
            // Example: three entries give three sequential uploads and then one success call.
            callback.success(session);
        }
    }

    /**
     * Obtains results of analysis after they are ready
     * @param session the KYC session object in question
     * @param callback a callback for handling operation success, error or warning
     */
    public static void getOCRResults(@NonNull PCKYCSession session,
                                     final @NonNull OCRResultsCallback callback)
    {
        if (session.sessionId == null)
        {
            callback.error(new PCError(39), null);
            return;
        }

        if (!session.checkHandle())
        {
            callback.error(new PCError(7), null);
            return;
        }

        LogSystem.d(TAG, "getting challenge");
        // Same challenge-then-signed-GET sequence as getSessionStatus, but here the reply must
        // also pass isPCSuccess before answer.ocrResults is read.
        getChallenge(session, new ChallengeCallback()
        {
            @Override
            public void success(@NonNull PCKYCSession session)
            {
                LogSystem.d(TAG, "Challenge received, performing request");
                Bundle headers = getAuthHeadersWithChallenge(session);
                // network is final so that the listener below can call isPCSuccess on it.
                final PCNetwork network = getNetworkInteractor();

                final Request request = new Request(Request.RequestEnum.METHOD_KYC_GET_OCR_RESULTS,
                        session.pcKycConnectorUrl,
                        session.sessionId);
                network.plainGetRequest(request, headers, new IResultListener<ResponseItem>()
                {
                    @Override
                    public void onResult(final ResponseItem item)
                    {
                        try
                        {
                            if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail)
                            {
                                callback.error(null, (PCNetError) item.getResult());
                            }
                            else
                            {
                                String jsonStr = (String) item.getResult();
                                LogSystem.d(TAG, "Got result " + jsonStr);

                                if (!network.isPCSuccess(jsonStr))
                                {
                                    callback.error(null, new PCNetError(9));
                                }
                                else
                                {
                                    JSONObject result = Utilities.getResultJson(jsonStr, "answer", "ocrResults");
                                    String ocrResultsStr = result.toString();
                                    LogSystem.d(TAG, "Raw OCR results: " + ocrResultsStr);

                                    // The session is re-saved before success is reported; the
                                    // result of the save is not checked.
                                    storeSession(session);
                                    callback.success(session, ocrResultsStr);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            LogSystem.e(TAG, "Error parsing result", e);
                            callback.error(null, new PCNetError(9));
                        }
                    }
                });
            }

            @Override
            public void error(@Nullable PCError error, @Nullable PCNetError netError)
            {
                callback.error(error, netError);
            }
        });
    }

    /**
     * Obtains a list of required sources which should be uploaded for given session
     * @param session the KYC session object in question
     * @param callback a callback for handling operation success, error or warning
     */
    public static void getRequiredSources(@NonNull PCKYCSession session,
                                          final @NonNull RequiredSourcesCallback callback)
    {
        if (session.sessionId == null)
        {
            callback.error(new PCError(39), null);
            return;
        }

        if (!session.checkHandle())
        {
            callback.error(new PCError(7), null);
            return;
        }

        LogSystem.d(TAG, "getting challenge");
        // Follows the same challenge and signed GET sequence as getOCRResults. The reply's answer
        // object must hold a required_sources array of source type names.
        getChallenge(session, new ChallengeCallback()
        {
            @Override
            public void success(@NonNull PCKYCSession session)
            {
                LogSystem.d(TAG, "Challenge received, performing request");
                Bundle headers = getAuthHeadersWithChallenge(session);
                final PCNetwork network = getNetworkInteractor();

                final Request request = new Request(Request.RequestEnum.METHOD_KYC_GET_REQUIRED_SOURCES,
                        session.pcKycConnectorUrl,
                        session.sessionId);
                network.plainGetRequest(request, headers, new IResultListener<ResponseItem>()
                {
                    @Override
                    public void onResult(final ResponseItem item)
                    {
                        try
                        {
                            if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail)
                            {
                                callback.error(null, (PCNetError) item.getResult());
                            }
                            else
                            {
                                String jsonStr = (String) item.getResult();
                                LogSystem.d(TAG, "Got result " + jsonStr);

                                if (!network.isPCSuccess(jsonStr))
                                {
                                    callback.error(null, new PCNetError(9));
                                }
                                else
                                {
                                    JSONObject result = Utilities.getResultJson(jsonStr, "answer");
                                    JSONArray sourcesArray = result.getJSONArray("required_sources");
                                    List<PCKYCSession.MediaSourceType> sourceList = new ArrayList<>();
                                    for (int i = 0; i < sourcesArray.length(); ++i)
                                    {
                                        // valueOf needs an exact enum constant name; a single
                                        // unknown name throws, which discards the whole list and
                                        // reports PCNetError(9) from the catch.
                                        PCKYCSession.MediaSourceType type =
                                                PCKYCSession.MediaSourceType.valueOf(sourcesArray.getString(i));
                                        sourceList.add(type);
                                    }

                                    // The session is not re-saved here, and sourceSet is left
                                    // unchanged.
                                    callback.success(session, sourceList);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            LogSystem.e(TAG, "Error parsing result", e);
                            callback.error(null, new PCNetError(9));
                        }
                    }
                });
            }

            @Override
            public void error(@Nullable PCError error, @Nullable PCNetError netError)
            {
                callback.error(error, netError);
            }
        });
    }

    /**
     * Approves the OCR result
     * @param session the KYC session object in question
     * @param callback a callback for handling operation success, error or warning
     */
    public static void approveOCRResults(@NonNull PCKYCSession session,
                                         final @NonNull HandleOCRResultsCallback callback)
    {
        // Delegates with doApprove true; the only difference from declining is which endpoint
        // receives the empty POST.
        handleOCRResults(session, callback, true);
    }

    /**
     * Marks the OCR result as incorrect or unsatisfying
     * @param session the KYC session object in question
     * @param callback a callback for handling operation success, error or warning
     */
    public static void declineOCRResults(@NonNull PCKYCSession session,
                                         final @NonNull HandleOCRResultsCallback callback)
    {
        // Delegates with doApprove false, sharing every check and the challenge path with
        // approveOCRResults.
        handleOCRResults(session, callback, false);
    }

    /**
     * Obtains BrisaVik user entity for future check-ins and other operations,
     * the obtained PCUser object is imported and activated
     * @param session the KYC session object in question
     * @param callback a callback for handling operation success, error or warning
     */
    public static void getPCUser(@NonNull PCKYCSession session,
                                 @NonNull final GetPCUserCallback callback)
    {
        if (session.sessionId == null)
        {
            callback.error(new PCError(39), null);
            return;
        }

        if (!session.checkHandle())
        {
            callback.error(new PCError(7), null);
            return;
        }

        LogSystem.d(TAG, "getting challenge");
        getChallenge(session, new ChallengeCallback()
        {
            @Override
            public void success(@NonNull PCKYCSession session)
            {
                LogSystem.d(TAG, "Challenge received, performing request");
                Bundle headers = getAuthHeadersWithChallenge(session);
                final PCNetwork network = getNetworkInteractor();

                // The reply to this request carries the user source under answer.pc_key.
                final Request request = new Request(Request.RequestEnum.METHOD_KYC_GET_PCKEY,
                        session.pcKycConnectorUrl,
                        session.sessionId);
                network.plainGetRequest(request, headers, new IResultListener<ResponseItem>()
                {
                    @Override
                    public void onResult(final ResponseItem item)
                    {
                        try
                        {
                            if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail)
                            {
                                callback.error(null, (PCNetError) item.getResult());
                            }
                            else
                            {
                                String jsonStr = (String) item.getResult();
                                LogSystem.d(TAG, "Got result " + jsonStr);

                                JSONObject result = Utilities.getResultJson(jsonStr, "answer", "pc_key");
                                // The pc_key object is passed on to importUser as JSON text.
                                final String strSource = result.toString();
                                LogSystem.d(TAG, "User source: " + strSource);

                                // A null import result is reported as PCNetError(9), the same as a
                                // malformed reply.
                                PCUser pcUser = PCUsersManager.importUser(strSource);
                                if (pcUser == null)
                                {
                                    callback.error(null, new PCNetError(9));
                                }
                                else
                                {
                                    // Activation is tied to this session's id. A non-zero code is
                                    // passed to the caller as a PCError carrying that code, and
                                    // the session is saved only after activation returns 0.
                                    int code = PCUsersManager.activate(pcUser, session.sessionId);
                                    if (code != 0)
                                    {
                                        callback.error(new PCError(code), null);
                                    }
                                    else
                                    {
                                        storeSession(session);
                                        callback.success(session, pcUser);
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            LogSystem.e(TAG, "Error parsing result", e);
                            callback.error(null, new PCNetError(9));
                        }
                    }
                });
            }

            @Override
            public void error(@Nullable PCError error, @Nullable PCNetError netError)
            {
                callback.error(error, netError);
            }
        });
    }

    /**
     * Saves the provided session object into device storage, so that it can
     * be restored later during app lifecycle
     * @param session the session to be stored
     * @return true if stored successfully, false otherwise
     */
    public static boolean storeSession(@NonNull PCKYCSession session)
    {
        // Sessions whose key handle fails checkHandle are not persisted; this method is the only
        // place that writes entries to the sessions file.
        if (!session.checkHandle())
        {
            return false;
        }

        SharedPreferences sharedPref = PCSDK.getInstance().getContext()
                .getSharedPreferences(PREFS_STORAGE_NAME, Context.MODE_PRIVATE);
        // getAll counts every entry in the file, including one already stored under this session's
        // id. Example: with 1024 entries present, even re-saving an existing session returns
        // false.
        int size = sharedPref.getAll().size();
        if (size >= SESSIONS_MAX_COUNT)
        {
            LogSystem.e(TAG, "The limit of sessions to be stored exceeded");
            return false;
        }

        // A null from toJSON means the session could not be exported, and nothing is written in
        // that case.
        String json = session.toJSON();
        if (json == null)
        {
            LogSystem.e(TAG, "Cannot export session data to be stored");
            return false;
        }
        // Entries are keyed by session id, so saving the same session again replaces its earlier
        // JSON. apply updates the in-memory preferences at once and writes to disk in the
        // background, so true means the write was queued.
        sharedPref.edit().putString(session.sessionId, json).apply();
        return true;
    }

    /**
     * Closes the session and wipes session data locally
     * @param session the session to be closed
     */
    public static void closeSession(@NonNull PCKYCSession session)
    {
        try
        {
            SharedPreferences sharedPref = PCSDK.getInstance().getContext()
                    .getSharedPreferences(PREFS_STORAGE_NAME, Context.MODE_PRIVATE);
            // The entry is removed first because it is keyed by sessionId, which is cleared
            // further down.
            sharedPref.edit().remove(session.sessionId).apply();
            // The key is removed while privateKeyHandle still holds its value, since the handle is
            // zeroed just below.
            HandleHelper.removeKey(session.privateKeyHandle);

            // Clearing the id makes every network operation that takes a session reject this one
            // with PCError(39). All steps share one try, so an exception in either removal skips
            // these resets and is only logged.
            session.encryptedPrivateKey = null;
            session.publicKey = null;
            session.sessionId = null;
            session.privateKeyHandle = 0;
            session.privateKeyChecksum = null;
            session.sessionStatus = PCKYCSession.SessionStatus.UNDEFINED;
            session.analyserType = null;
            session.uploadedSources.clear();
        }
        catch (Exception e)
        {
            LogSystem.e(TAG, "Caught exception while closing the session", e);
        }
    }

    /**
     * Obtains the list of all stored sessions
     * @return the list of sessions obtained
     */
    @NonNull
    public static List<PCKYCSession> listSessions()
    {
        List<PCKYCSession> sessions = new ArrayList<>();
        SharedPreferences sharedPref = PCSDK.getInstance().getContext()
                .getSharedPreferences(PREFS_STORAGE_NAME, Context.MODE_PRIVATE);
        try
        {
            // Each entry is rebuilt on its own, and entries that importFromJSON cannot rebuild,
            // which it signals by returning null, are skipped.
            Set<String> keys = sharedPref.getAll().keySet();
            for (String key : keys)
            {
                // getString throws ClassCastException for an entry that is not a string. The catch
                // then ends the whole loop, so the returned list holds only the sessions parsed
                // before that entry.
                String sessionJson = sharedPref.getString(key, "{}");
                PCKYCSession session = PCKYCSession.importFromJSON(sessionJson);
                if (session != null)
                {
                    sessions.add(session);
                }
            }
        }
        catch (Exception e)
        {
            LogSystem.e(TAG, "Exception caught while restoring the sessions", e);
        }
        return sessions;
    }

    /**
     * Deletes all the locally stored KYC sessions. The keys previously associated with the
     * session are not removed from key store
     */
    public static void deleteAllRestoredSessions()
    {
        SharedPreferences sharedPref = PCSDK.getInstance().getContext()
                .getSharedPreferences(PREFS_STORAGE_NAME, Context.MODE_PRIVATE);
        // Removes every entry at once. Session objects already in memory keep their fields and
        // handles, and calling storeSession on one of them writes it back.
        sharedPref.edit().clear().apply();
    }

    /**
     * Shared creation path for both public startSession overloads. It builds the request body,
     * creates the session key pair, posts the body without auth headers, and then fills the
     * session from the reply.
     */
    private static void startSession(@NonNull final PCKYCSession session,
                                     @Nullable String pushId,
                                     @NonNull final SessionCallback callback)
    {
        try
        {
            JSONObject json = new JSONObject();
            // The push_address block is added only for a push id that is neither null nor empty;
            // otherwise the body has no push_address key at all.
            if (pushId != null && !pushId.isEmpty())
            {
                JSONObject pushJson = new JSONObject();
                pushJson.put("device_type", "Android");
                pushJson.put("device_push_id", pushId);
                pushJson.put("app_id", PCSDK.getInstance().getContext().getPackageName());
                json.put("push_address", pushJson);
            }

            // Device info is collected with the SIM-info and location flags combined by bitwise
            // OR. The returned JSON text is stored under device_info as a string value, not as a
            // nested object.
            String jsonStr = DeviceInfo.getInstance().deviceInfoJson(UserFlags.KEYFLAG_COLLECT_SIMINFO.intValue()
                    | UserFlags.KEYFLAG_COLLECT_LOCATION.intValue());
            json.put("device_info", jsonStr);

            json.put("app_extra", session.appExtra);

            // The key handle is derived from the session uuid concatenated with the connector URL,
            // so the same uuid used with a different connector gives a different input to
            // calculateHandle.
            String key = session.uuid + session.pcKycConnectorUrl;
            int handle = CryptoHelper.calculateHandle(key);
            // session.publicKey is read right after this call, so this code needs the callback to
            // have run by the time generateKeyPair returns 0. A non-zero code is passed to the
            // caller as a PCError and no request is sent.
            int errorCode = CryptoHelper.generateKeyPair(handle, new CryptoHelper.GenerateKeyPairCallback()
            {
                @Override
                public void success(byte[] publicKey, long handle)
                {
                    session.publicKey = publicKey;
                    session.privateKeyHandle = handle;
                }
            });
            if (errorCode != 0)
            {
                callback.error(new PCError(errorCode), null);
                return;
            }

            // The public key is encoded as single-line Base64 (NO_WRAP), so the JSON value holds
            // no line breaks.
            json.put("public_key", Base64.encodeToString(session.publicKey, Base64.NO_WRAP));

            final PCNetwork network = getNetworkInteractor();
            final Request request = new Request(Request.RequestEnum.METHOD_KYC_CREATE_SESSION,
                    session.pcKycConnectorUrl);
            // No headers are passed: the session has no id yet, so no challenge can be fetched and
            // nothing is signed.
            network.plainPostRequest(request, json.toString(), null, new IResultListener<ResponseItem>()
            {
                @Override
                public void onResult(final ResponseItem item)
                {
                    try
                    {
                        if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail)
                        {
                            callback.error(null, (PCNetError) item.getResult());
                        }
                        else
                        {
                            String jsonStr = (String) item.getResult();
                            LogSystem.d(TAG, "Got result " + jsonStr);

                            if (network.isPCSuccess(jsonStr))
                            {
                                JSONObject result = Utilities.getResultJson(jsonStr,
                                        "answer",
                                        "session_created");
                                // Assigning the id is what lets every later operation proceed. If
                                // a field read after this one is missing, the exception reports
                                // PCNetError(9) while the id stays set on the session object.
                                session.sessionId = result.getString("kyc_session_id");
                                JSONArray sourcesArray = result.getJSONArray("required_sources");
                                // Sources are added to sourceSet without clearing it first, and an
                                // unknown source name makes valueOf throw, which is reported as
                                // PCNetError(9).
                                for (int i = 0; i < sourcesArray.length(); ++i)
                                {
                                    PCKYCSession.MediaSourceType type =
                                            PCKYCSession.MediaSourceType.valueOf(sourcesArray.getString(i));
                                    session.sourceSet.add(type);
                                }
                                session.sessionStatus = PCKYCSession.SessionStatus.CREATED;
                                session.analyserType = result.getString("analyser_type");

                                // The save result is only logged, so creation is reported as
                                // successful even when storeSession returns false, for example
                                // when 1024 sessions are already stored.
                                boolean sessionWasStored = storeSession(session);
                                LogSystem.d(TAG, "Session was stored: " + sessionWasStored);

                                callback.success(session);
                            }
                            else
                            {
                                callback.error(null, new PCNetError(9));
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        LogSystem.e(TAG, "Error parsing result", e);
                        callback.error(null, new PCNetError(9));
                    }
                }

            });
        }
        catch (Exception e)
        {
            // Failures before the network call, such as building the JSON body or collecting
            // device info, are reported as PCError(7).
            LogSystem.e(TAG, "Unexpected exception while creating a session", e);
            callback.error(new PCError(7), null);
        }
    }

    /**
     * A new PCNetwork instance is created for every request, with an empty first argument and the
     * SDK's context.
     */
    private static PCNetwork getNetworkInteractor()
    {
        return new PCNetwork("", PCSDK.getInstance().getContext());
    }

    /**
     * Makes session.challenge current before a signed request, either by reusing the cached
     * challenge or by fetching a new one. It changes the session in place and passes that same
     * object to the callback.
     */
    private static void getChallenge(@NonNull final PCKYCSession session,
                                     @NonNull final ChallengeCallback callback)
    {
        if (session.sessionId == null)
        {
            callback.error(new PCError(39), null);
            return;
        }

        // challengeValidity is read as seconds and compared with otpClock milliseconds. Example: a
        // validity of 500 means the cached challenge is reused while the clock reads below 500000
        // ms, and a fresh one is requested from then on.
        if (session.challenge != null && PCSDKUtils.otpClock.currentTimeMillis()
                < session.challengeValidity * 1000L)
        {
            callback.success(session);
            return;
        }

        final PCNetwork network = getNetworkInteractor();

        Request request = new Request(Request.RequestEnum.METHOD_KYC_GET_CHALLENGE,
                session.pcKycConnectorUrl,
                session.sessionId);
        // The challenge request carries an empty header bundle, because signing needs the very
        // challenge being fetched.
        Bundle headers = new Bundle();
        network.request(request, PCNetworkInteractor.TYPE_REQUEST.GET, headers,
                null, null, new IResultListener<ResponseItem>()
                {
                    @Override
                    public void onResult(final ResponseItem item)
                    {
                        try
                        {
                            if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail)
                            {
                                callback.error(null, (PCNetError) item.getResult());
                            }
                            else
                            {
                                final String jsonStr = (String) item.getResult();
                                LogSystem.d(TAG, "Got result: " + jsonStr);

                                // The reply must hold answer.challenge with a Base64 challenge
                                // field and a numeric validity. A missing challenge leaves the
                                // previous one untouched, while a missing validity throws only
                                // after the new challenge has been stored.
                                JSONObject result = Utilities.getResultJson(jsonStr, "answer", "challenge");
                                byte[] challenge = ByteConverter.base64ToByte(result.getString("challenge"));
                                session.challenge = challenge;
                                session.challengeValidity = result.getLong("validity");
                                callback.success(session);
                            }
                        }
                        catch (Exception e)
                        {
                            LogSystem.e(TAG, "Error parsing result", e);
                            callback.error(null, new PCNetError(9));
                        }
                    }
                });
    }

    /**
     * Builds the PC-Signature and PC-Salt headers for challenge-based requests by signing the
     * challenge bytes followed by 32 fresh random bytes.
     */
    private static Bundle getAuthHeadersWithChallenge(PCKYCSession session)
    {
        Bundle headers = new Bundle();
        try
        {
            final int SIZE = 32;

            byte[] salt = new byte[SIZE];
            new SecureRandom().nextBytes(salt);

            // Example: a 16-byte challenge gives a 48-byte buffer, with the challenge at offsets 0
            // to 15 and the salt at offsets 16 to 47.
            byte[] data = new byte[SIZE + session.challenge.length];
            System.arraycopy(session.challenge, 0, data, 0, session.challenge.length);
            System.arraycopy(salt, 0, data, session.challenge.length, SIZE);

            LogSystem.i(TAG, "handle is: " + session.privateKeyHandle);
            LogSystem.i(TAG, "data to sign is: " + ByteConverter.byteToHex(data));
            LogSystem.i(TAG, "Public key is: " + ByteConverter.byteToHex(session.publicKey));

            // generateSignature yields a hex string, which is decoded to bytes and re-encoded as
            // Base64 for the header.
            String signature = CryptoHelper.generateSignature(session.privateKeyHandle, new PCPlainDataProvider(data));
            LogSystem.i(TAG, "Signature is: " + signature);

            headers.putString("PC-Signature",
                    ByteConverter.byteToBase64String(ByteConverter.hexStr2Bytes(signature)));
            headers.putString("PC-Salt", ByteConverter.byteToBase64String(salt));
        }
        catch (Exception e)
        {
            // Any failure is only logged and the headers built so far, possibly none, are
            // returned; callers send their request with them regardless.
            LogSystem.e(TAG, "Got exception while constructing headers for auth", e);
        }

        return headers;
    }

    /**
     * Builds the upload headers: the signature covers the media bytes directly, with no challenge
     * or salt, and PC-Source-Type carries the enum constant name.
     */
    private static Bundle getAuthHeadersForData(@NonNull PCKYCSession session,
                                                @NonNull byte[] mediaData,
                                                @NonNull PCKYCSession.MediaSourceType sourceType)
    {
        Bundle headers = new Bundle();
        try
        {
            LogSystem.i(TAG, "handle is: " + session.privateKeyHandle);
            LogSystem.i(TAG, "Public key is: " + ByteConverter.byteToHex(session.publicKey));

            String signature = CryptoHelper.generateSignature(session.privateKeyHandle, new PCPlainDataProvider(mediaData));
            LogSystem.i(TAG, "Signature is: " + signature);

            headers.putString("PC-Signature",
                    ByteConverter.byteToBase64String(ByteConverter.hexStr2Bytes(signature)));
            headers.putString("PC-Source-Type", sourceType.name());
        }
        catch (Exception e)
        {
            // As with the challenge headers, a failure is only logged and the upload proceeds with
            // whatever headers were set.
            LogSystem.e(TAG, "Got exception while constructing headers for auth", e);
        }

        return headers;
    }

    /**
     * Shared body of approveOCRResults and declineOCRResults. Both run the same checks and
     * challenge path and differ only in the endpoint chosen by doApprove.
     */
    private static void handleOCRResults(@NonNull final PCKYCSession session,
                                         final @NonNull HandleOCRResultsCallback callback,
                                         final boolean doApprove)
    {
        if (session.sessionId == null)
        {
            callback.error(new PCError(39), null);
            return;
        }

        if (!session.checkHandle())
        {
            callback.error(new PCError(7), null);
            return;
        }

        LogSystem.d(TAG, "getting challenge");
        getChallenge(session, new ChallengeCallback()
        {
            @Override
            public void success(@NonNull PCKYCSession session)
            {
                LogSystem.d(TAG, "Challenge received, performing request");
                Bundle headers = getAuthHeadersWithChallenge(session);
                final PCNetwork network = getNetworkInteractor();

                Request.RequestEnum request;
                if (doApprove)
                {
                    request = Request.RequestEnum.METHOD_KYC_APPROVE_OCR_RESULTS;
                }
                else
                {
                    request = Request.RequestEnum.METHOD_KYC_DECLINE_OCR_RESULTS;
                }
                // The POST has an empty body, so the decision is carried entirely by the endpoint;
                // the session is not re-saved on success.
                network.plainPostRequest(new Request(request,
                                session.pcKycConnectorUrl,
                                session.sessionId),
                        "",
                        headers,
                        new IResultListener<ResponseItem>()
                        {
                            @Override
                            public void onResult(final ResponseItem item)
                            {
                                try
                                {
                                    if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail)
                                    {
                                        callback.error(null, (PCNetError) item.getResult());
                                    }
                                    else
                                    {
                                        String result = (String) item.getResult();
                                        // Here the reply is logged only after isPCSuccess passes,
                                        // whereas the other handlers log it before checking.
                                        if (!network.isPCSuccess(result))
                                        {
                                            callback.error(null, new PCNetError(9));
                                        }
                                        else
                                        {
                                            LogSystem.d(TAG, "Got result " + result);
                                            callback.success(session);
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    LogSystem.e(TAG, "Error parsing result", e);
                                    callback.error(null, new PCNetError(9));
                                }
                            }
                        });
            }

            @Override
            public void error(@Nullable PCError error, @Nullable PCNetError netError)
            {
                callback.error(error, netError);
            }
        });
    }
}
