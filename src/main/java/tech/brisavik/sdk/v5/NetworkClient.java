/*
 * Turns SDK requests into HTTP calls to a server and turns the replies into ResponseItem results.
 * The public request method checks the context and connectivity, then runs executeRequest on a
 * thread queued through PCTasksManager. executeRequest handles GET itself and hands every other
 * method to executePostRequest, which builds the JSON body with buildRequestJson, sends it through
 * sendPost (signed for the user when required) and parses the reply according to the request type.
 * A Redirect result makes request run executeRequest a second time against the returned location,
 * with URL building switched off. The static testMode flag and savedTestParams are shared by all
 * instances, and getApiVersion decides URL shape, extra parameters, headers and the JSON envelope
 * throughout.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;

/**
 * Basic network client implementation with requests-processing routines.
 * <p>
 * Implements {@link PCNetworkInteractor} with {@link PCNetworkInteractor#request} and {@link PCNetworkInteractor#detectAPIVersion} methods.
 */
abstract class NetworkClient implements PCNetworkInteractor
{
    /**
     * Root server address. Every request starts from it unless the request type supplies its own
     * address through buildRequestId or a redirect supplies the location.
     */
    private final @NonNull String baseUrl;
    /**
     * Used for the connectivity check and for the cache directory that binary downloads are
     * written to; when it is null, request returns at once and never calls back.
     */
    private final @Nullable Context context;

    /**
     * Static, so one switch affects every client: while true, POST bodies and GET query strings
     * are stored in savedTestParams instead of being sent.
     */
    static boolean testMode = false;
    /**
     * Last JSON body (POST) or query string (GET) captured while testMode is on; each captured
     * call overwrites it.
     */
    static String savedTestParams;
    /**
     * Optional listener that saveTransactionBinary informs of bytes written versus content length;
     * it may stay null, and every call is guarded.
     */
    PCGetTransactionBinaryDataCallback binaryDataCallback;


    /**
     * The context may be null; such a client silently drops every call to request.
     */
    NetworkClient(final @NonNull String baseUrl, final @Nullable  Context context)
    {
        this.context = context;
        this.baseUrl = baseUrl;
    }

    /**
     * Runs one request synchronously on the calling thread and returns its outcome. GET is handled
     * here: the URL is chosen by request type and API version, sent with sendGet, and the status
     * code is mapped to a ResponseItem. Any other method gets a fresh event id and goes to
     * executePostRequest. withoutUrl set to true means baseUrl is already the final address (a
     * redirect target), so no path is added. In test mode the POST path returns null.
     */
    @Nullable
    private ResponseItem executeRequest(final @NonNull String baseUrl,
            final @NonNull Request request,
            final @NonNull TYPE_REQUEST typeRequest,
            @NonNull Bundle params,
            final @Nullable DeviceInfo deviceInfo,
            final @Nullable PCUser user,
            final boolean withoutUrl)
    {
        // Starts empty; the branches below set its type and result.
        ResponseItem resItem = new ResponseItem();
        ApiResponse response = null;
        if (typeRequest == TYPE_REQUEST.GET)
        {
            String url = baseUrl;
            try
            {
                // Request types flagged with isUsesPcExternalUrl get a path built onto baseUrl;
                // all others replace it with the complete address from buildRequestId.
                boolean needsToBuildUrl = request.getRequestType().isUsesPcExternalUrl();

                if(needsToBuildUrl)
                {
                    if(!withoutUrl)
                    {
                        // Below version 3 every such request goes to the single JSON endpoint.
                        // From version 3 the template request gets a per-user URL under
                        // getJsonUrl() plus "/remote", and any other type uses buildUrl from the
                        // request.
                        int version = getApiVersion();
                        if (version < 3) {
                            url = Utilities.buildUrlWithPath(url, getJsonUrl());
                        } else {
                            if (request.getRequestType() == Request.RequestEnum.METHOD_GET_TEMPLATES_V3) {
                                url = Utilities.buildUserUrl(url, getJsonUrl() + "/remote", request, user);
                            } else {
                                url = Utilities.buildUrl(url, request);
                            }
                        }
                    }
                }
                else
                {
                    url = request.buildRequestId();
                }

                // sendGet appends the query string built from params; in test mode it returns
                // null, which leaves the item as RequestFail below.
                response = sendGet(url, params, null);
            } catch (SocketTimeoutException exception)
            {
                Logger.logErrorWithThrowable("PCNetwork", "Reached socket timeout", exception);
                resItem.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                resItem.setResult(new PCNetError(2));
            } catch (InterruptedIOException exception)
            {
                Logger.logErrorWithThrowable("PCNetwork", "Task was interrupted, returning a corresponding type of error", exception);
                resItem.setResponseType(ResponseItem.ResponseEnum.TaskCancelled);
                return resItem;
            } catch (Exception e)
            {
                Logger.logErrorWithThrowable("PCNetwork", "Error has occurred while GET request", e);
            }
            Logger.logInfo("PCNetwork", request.getRequestType().name() + ": response = " + response + "; response code = " + (response == null ? 0 : response.getCode())  + ", version = " + getApiVersion());

            // Failure is the default; only the status branches below raise it to success.
            resItem.setResponseType(ResponseItem.ResponseEnum.RequestFail);
            if (response != null)
            {
                // A 405 reply counts as success with no result; for the health check,
                // detectAPIVersion then sees an int result of 0 and reports the current
                // getApiVersion.
                if (response.getCode() == HttpURLConnection.HTTP_BAD_METHOD)
                {
                    resItem.setResponseType(ResponseItem.ResponseEnum.RequestSuccess);
                } else if (response.getCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
                {
                    resItem.setIntResult(response.getCode());
                } else if (response.getCode() == HttpURLConnection.HTTP_OK)
                {
                    // For the template request a 200 body must yield auth_template. If it doesn't
                    // and the body is text, an error is parsed from that body. With a binary body
                    // the item stays RequestFail with no result.
                    if (request.getRequestType() == Request.RequestEnum.METHOD_GET_TEMPLATES_V3)
                    {
                        try {
                            String authTemplate = Utilities.getNestedJson(response.getResponse(), "answer").getString("auth_template");
                            resItem.setResponseType(ResponseItem.ResponseEnum.RequestSuccess);
                            resItem.setResult(authTemplate);
                            return resItem;
                        } catch (Exception ignored) {
                            if(response.getBinaryResponse() == null)
                            {
                                resItem.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                                resItem.setResult(Utilities.parseErrorResponse(request.getRequestType(), response.getCode(), response.getResponse()));
                                return resItem;
                            }
                        }
                    }
                    else if (request.getRequestType() == Request.RequestEnum.METHOD_HEALTH_CHECK)
                    {
                        try {
                            int apiVersion = new JSONObject(response.getResponse()).getInt("pc_api_version");
                            resItem.setResponseType(ResponseItem.ResponseEnum.RequestSuccess);
                            resItem.setIntResult(apiVersion);
                        } catch (Exception ignored)
                        {
                        }
                    }
                    else
                    {
                        // Any other GET type that returns 200 passes the raw body string through
                        // unchanged. Codes other than 200, 405 and 504 stay RequestFail with no
                        // result.
                        resItem.setResult(response.getResponse());
                        resItem.setResponseType(ResponseItem.ResponseEnum.RequestSuccess);
                    }
                }
            }
        } else
        {
            if (deviceInfo != null)
            {
                // A fresh event id is made before the body and headers are built, so the
                // PC-Request-Id header set in executePostRequest carries this call's id.
                deviceInfo.generateEventId();
            }

            String url = baseUrl;
            // The same address rule as GET: non-external types replace baseUrl with their own
            // request id.
            if(!request.getRequestType().isUsesPcExternalUrl())
            {
                url = request.buildRequestId();
            }

            // A null or empty address fails with PCNetError type 4 without opening any connection.
            if (url != null && !url.isEmpty())
            {
                resItem = executePostRequest(url, request, typeRequest, params, deviceInfo, user, withoutUrl);
            } else
            {
                resItem.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                resItem.setResult(new PCNetError(4));
            }
        }
        return resItem;
    }

    /**
     * Sends a non-GET request with a JSON body and maps the reply. The address is built as for
     * GET, except that from version 3 every external-url type uses buildUserUrl, with "/remote"
     * added only for key update and key activation. Auth-related fields are added to params, the
     * body is built and sent, and in test mode the body is stored and null is returned. The reply
     * is sorted into an explicit error, 404, success or redirect, or any other failure.
     */
    @Nullable
    private ResponseItem executePostRequest(final @NonNull String baseUrl,
            final @NonNull Request request,
            final @NonNull TYPE_REQUEST typeRequest,
            @NonNull Bundle params,
            final @Nullable DeviceInfo deviceInfo,
            final @Nullable PCUser user,
            final boolean withoutUrl)
    {
        ApiResponse response = null;
        ResponseItem resItem = new ResponseItem();
        Utilities.logBundleParams(params);
        Logger.logInfo("PCNetwork", "request = " + request + ", values = " + Arrays.toString(request.getRequestValues()));
        try
        {
            String url;
            if (request.getRequestType().isUsesPcExternalUrl())
            {
                if(!withoutUrl)
                {
                    // Equivalent to the GET branch's version < 3 test, since versions are
                    // integers.
                    if (getApiVersion() <= 2)
                    {
                        url = Utilities.buildUrlWithPath(baseUrl, getJsonUrl());
                    } else {
                        String remote = (request.getRequestType() == Request.RequestEnum.METHOD_KEY_UPDATE_V4 ||request.getRequestType() == Request.RequestEnum.METHOD_KEY_ACTIVATE_V6) ? "/remote" : "";
                        url = Utilities.buildUserUrl(baseUrl, getJsonUrl() + remote, request, user);
                    }
                }
                else {
                    url = baseUrl;
                }
            } else
            {
                url = baseUrl;
            }

            // From version 4, authenticated requests carry time_interval from the user's code
            // ticks. params is the caller's Bundle, so the added keys stay in it; the redirect
            // retry in request reuses the same Bundle and simply overwrites them.
            if (getApiVersion() >= 4 && request.getRequestType().isRequiresAuth() && user != null) {
                long timeInterval = user.getCodeTicks();
                params.putLong("time_interval", timeInterval);
            }

            // From version 5, key_index is added only when it is non-zero (stored as a long), and
            // device_fingerprint only when the user has fingerprinting enabled.
            if (getApiVersion() >= 5 && request.getRequestType().isRequiresAuth() && user != null) {
                int keyIndex = user.keyIndex;
                if (keyIndex != 0) {
                    params.putLong("key_index", keyIndex);
                }
                if (user.isWithFingerPrint()) {
                    params.putString("device_fingerprint", PCUsersManager.getFingerPrint());
                }
            }

            if (!testMode)
            {
                // The PC-Request-Id header is sent only from version 6, only when the user's flags
                // enable event collection, and only when device info exists to supply the id.
                Bundle headers = null;
                if (user != null && getApiVersion() >= 6 && KeyFlags.hasEventCollection(user.flags)) {
                    if( deviceInfo != null ) {
                        headers = new Bundle();
                        headers.putString("PC-Request-Id", deviceInfo.eventId);
                    }
                }
                String jsonRequest = buildRequestJson(request, params, deviceInfo, user);
                // The user is passed for signing only from version 2 and only for request types
                // that require auth; otherwise sendPost sends the body unsigned.
                response = sendPost(url, typeRequest, jsonRequest, getApiVersion() >= 2 && request.getRequestType().isRequiresAuth() ? user : null, headers);
            } else
            {
                // Test mode builds the body exactly as a real send would but keeps it in
                // savedTestParams; the null return gives the caller no ResponseItem.
                String jsonRequest = buildRequestJson(request, params, deviceInfo, user);
                savedTestParams = jsonRequest;
                Logger.logWarning("PCNetwork", "Saved JSON params for testing: " + savedTestParams);
                return null;
            }
        } catch (SocketTimeoutException exception)
        {
            Logger.logErrorWithThrowable("PCNetwork", "Reached socket timeout", exception);
            resItem.setResponseType(ResponseItem.ResponseEnum.RequestFail);
            resItem.setResult(new PCNetError(2));
        } catch (InterruptedIOException exception)
        {
            Logger.logErrorWithThrowable("PCNetwork", "Task was interrupted, returning a corresponding type of error", exception);
            resItem.setResponseType(ResponseItem.ResponseEnum.TaskCancelled);
            return resItem;
        } catch (Exception e)
        {
            Logger.logErrorWithThrowable("PCNetwork", "Error has occurred while POST request", e);
        }
        Logger.logInfo("PCNetwork", "Result response = " + response + ", response code = " + (response == null ? 0 : response.getCode()) + ", version = " + getApiVersion());
        // sendPost sets an error on ApiResponse when computing the auth code fails, before
        // anything is sent; that error becomes the result unchanged.
        if (response != null && response.getError() != null)
        {
            resItem.setResponseType(ResponseItem.ResponseEnum.RequestFail);
            resItem.setResult(response.getError());
        } else if (response != null && response.getCode() == HttpURLConnection.HTTP_NOT_FOUND)
        {
            resItem.setResponseType(ResponseItem.ResponseEnum.RequestFail);
            resItem.setResult(Utilities.parseErrorResponse(request.getRequestType(), response.getCode(), null));
        } else if (response != null && response.getCode() >= 200 && (response.getCode() < 300 || response.getCode() == HttpURLConnection.HTTP_MOVED_PERM||response.getCode() == HttpURLConnection.HTTP_MOVED_TEMP||response.getCode() == HttpURLConnection.HTTP_SEE_OTHER||response.getCode() == 307||response.getCode() == 308))
        {
            if(response.getCode() == HttpURLConnection.HTTP_MOVED_PERM || response.getCode() == HttpURLConnection.HTTP_MOVED_TEMP || response.getCode() == HttpURLConnection.HTTP_SEE_OTHER || response.getCode() == 307 || response.getCode() == 308) {
                Logger.logInfo("PCNetwork", "response json redirect");
                // With a Location header the item becomes Redirect holding that address, and
                // request re-runs the call there with withoutUrl true. Without a Location header
                // the redirect is a failure parsed from the body.
                if (response.getLocation() != null && !response.getLocation().isEmpty()) {
                    resItem.setResponseType(ResponseItem.ResponseEnum.Redirect);
                    resItem.setResult(response.getLocation());
                } else {
                    String answer = response.getResponse();
                    resItem.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                    resItem.setResult(Utilities.parseErrorResponse(request.getRequestType(), response.getCode(), answer));
                }
                return resItem;
            }
            else
            {
                // Success is set before the switch; cases that cannot produce their object switch
                // back to RequestFail, and any thrown parsing error lands in the catch below.
                String answer = response.getResponse();
                Logger.logInfo("PCNetwork", "Response json result (" + (answer == null ? 0 : answer.length()) + " bytes)");
                resItem.setResponseType(ResponseItem.ResponseEnum.RequestSuccess);
                try {
                    switch (request.getRequestType()) {

                        // The imported transaction is stamped with the requesting user's userId
                        // and systemId, so later code can tell which key it belongs to.
                        case METHOD_GET_TRANSACTION_DATA:
                        case METHOD_GET_TRANSACTION_DATA_V3: {
                            PCTransaction transaction = PCTransactionsManager.importTransaction(answer);
                            if (transaction != null) {
                                if( user != null ) {
                                    transaction.userId = user.userId;
                                    transaction.systemId = user.systemId;
                                }
                                resItem.setResult(transaction);
                            } else {
                                Logger.logError("PCNetwork", "Parsing of transaction data failed");
                                resItem.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                                resItem.setResult(Utilities.parseErrorResponse(request.getRequestType(), response.getCode(), response.getResponse()));
                            }
                        }
                        break;
                        // The result is always a String array: an empty or missing body, or a null
                        // or absent transaction_list, yields an empty array. A list of three ids
                        // yields a three-element array in server order.
                        case METHOD_GET_TRANSACTIONS:
                        case METHOD_GET_TRANSACTIONS_V3:
                        case METHOD_GET_AUTOCONFIRM_TRANSACTIONS_V3:
                        {
                            String[] ids = new String[0];
                            if (answer != null && !answer.isEmpty()) {
                                JSONObject data = Utilities.getNestedJson(answer, "answer");
                                if (data.has("transaction_list") && !data.isNull("transaction_list")) {
                                    JSONArray array = data.getJSONArray("transaction_list");
                                    ids = new String[array.length()];

                                    for (int i = 0; i < array.length(); i++) {
                                        String id = array.getString(i);
                                        ids[i] = id;
                                        Logger.logDebug("PCNetwork", id);
                                    }
                                }
                            }
                            resItem.setResult(ids);
                        }
                        break;
                        // A certificate status that cannot be parsed becomes an error parsed from
                        // the body for this request type.
                        case METHOD_PKI_GET_CERTIFICATE_STATUS_V4: {
                            PCCertificateInfo info = PCCertificateInfo.parse(answer);
                            if (info != null) {
                                resItem.setResult(info);
                            } else {
                                Logger.logError("PCNetwork", "Cannot parse cert status from answer");
                                resItem.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                                resItem.setResult(Utilities.parseErrorResponse(request.getRequestType(), response.getCode(), response.getResponse()));
                            }
                        }
                        break;
                        // The operation_processed array is returned as a JSONArray; if it is
                        // missing, the exception goes to the catch below.
                        case METHOD_PROCESS_OPERATION_V4: {
                            JSONObject data = Utilities.getNestedJson(answer, "answer");
                            resItem.setResult(data.getJSONArray("operation_processed"));
                        }
                        break;
                        // Same rules as the transaction list, read from operations_list instead.
                        case METHOD_GET_OPERATIONS_V4:
                        {
                            String[] ids = new String[0];
                            if (answer != null && !answer.isEmpty()) {
                                JSONObject data = Utilities.getNestedJson(answer, "answer");
                                if (data.has("operations_list") && !data.isNull("operations_list")) {
                                    JSONArray array = data.getJSONArray("operations_list");
                                    ids = new String[array.length()];

                                    for (int i = 0; i < array.length(); i++) {
                                        String id = array.getString(i);
                                        ids[i] = id;
                                        Logger.logDebug("PCNetwork", id);
                                    }
                                }
                            }
                            resItem.setResult(ids);
                        }
                        break;
                        // A failed operation import gives PCNetError type 9 rather than an error
                        // parsed from the body.
                        case METHOD_GET_OPERATION_DATA_V4: {
                            PCOperation operation = PCOperationsManager.importOperation(answer);
                            if (operation != null) {
                                resItem.setResult(operation);
                            } else {
                                Logger.logError("PCNetwork", "Parsing of operation data failed");
                                resItem.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                                resItem.setResult(new PCNetError(9));
                            }
                        }
                        break;
                        // Reads scoring_settings nested under the answer; a null from fromJson
                        // becomes an error parsed from the body.
                        case METHOD_GET_SCORING_SETTINGS: {
                            ScoringSettings settings = ScoringSettings.fromJson(Utilities.getNestedJson(answer, "answer", "scoring_settings"));
                            if (settings != null) {
                                resItem.setResult(settings);
                            } else {
                                Logger.logError("PCNetwork", "Parsing of scoring settings failed");
                                resItem.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                                resItem.setResult(Utilities.parseErrorResponse(request.getRequestType(), response.getCode(), response.getResponse()));
                            }
                        }
                        break;
                        // transactionId is read from the top level of the reply, not from under
                        // answer.
                        case METHOD_LOQ_GET_TRANSACTION_ID_V3:
                        {
                            JSONObject data = Utilities.getNestedJson(answer);
                            resItem.setResult(data.getString("transactionId"));
                        }
                        break;
                        // All three credential requests return the credential_value string from
                        // answer.credentials and return at once; missing keys throw into the catch
                        // below.
                        case METHOD_KEY_ACTIVATE_V6:
                        case METHOD_KEY_CREDENTIALS_SET_V6:
                        case METHOD_KEY_CREDENTIALS_AUTH_V6: {
                            JSONObject data = Utilities.getNestedJson(answer, "answer", "credentials");
                            String credential = data.getString("credential_value");
                            resItem.setResult(credential);
                            return resItem;
                        }
                        // Returns the salt string from answer.credentials.
                        case METHOD_KEY_CREDENTIALS_GET_SALT_V6: {
                            JSONObject data = Utilities.getNestedJson(answer, "answer", "credentials");
                            String salt = data.getString("salt");
                            resItem.setResult(salt);
                            return resItem;
                        }
                        // sendPost stores downloaded binary data in a file through
                        // saveTransactionBinary; no file means the download failed, reported as
                        // PCNetError type 10.
                        case METHOD_GET_BINARY_DATA_V3: {
                            if(response.getFileResponse() != null) {
                                resItem.setFileResult(response.getFileResponse());
                                return resItem;
                            } else {
                                resItem.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                                resItem.setResult(new PCNetError(10));
                                return resItem;
                            }
                        }
                        // The result is a Pair of status and decline_reason; the reason is null
                        // when the reply carries none.
                        case METHOD_GET_TRANSACTION_STATUS_V6: {
                            JSONObject data = Utilities.getNestedJson(answer, "answer", "transaction_status");
                            String status =  data.getString("status");
                            String reason = Utilities.getStringOrNull(data, "decline_reason");
                            resItem.setResult(new Pair<>(status, reason));
                            return resItem;
                        }
                        // Every backslash in key_json is removed before import, so an escaped
                        // {\"a\":1} becomes {"a":1}; backslashes inside values are removed as
                        // well. A failed import gives PCNetError type 9.
                        case METHOD_KEY_RENEW_RESPONSE_V4:
                        case METHOD_KEY_UPDATE_V4: {
                            JSONObject data = Utilities.getNestedJson(answer, "answer", "key_updated");
                            String keyJson = data.getString("key_json");
                            keyJson = keyJson.replace("\\", "");
                            PCUser updatedUser = PCUsersManager.importUser(keyJson);
                            if (updatedUser != null) {
                                resItem.setResult(updatedUser);
                            } else {
                                Logger.logError("PCNetwork", "Failed to import PCUser from key_json (" + keyJson.length() + " chars)");
                                resItem.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                                resItem.setResult(new PCNetError(9));
                            }
                        }
                        break;
                        // The challenge object fills itself from the renew_key_challenge JSON;
                        // reading problems throw into the catch below.
                        case METHOD_KEY_RENEW_CHALLENGE_V4: {
                            JSONObject data = Utilities.getNestedJson(answer, "answer", "renew_key_challenge");
                            AuthChallengeData challenge = new AuthChallengeData();
                            challenge.readFromJson(data);
                            resItem.setResult(challenge);
                        }
                        break;
                        // Same extraction as the GET path for templates, here for a non-GET call.
                        case METHOD_GET_TEMPLATES_V3:
                            String authTemplate = Utilities.getNestedJson(answer, "answer").getString("auth_template");
                            resItem.setResult(authTemplate);
                            break;
                        // Entries that parseEncryptedLicense returns as null are dropped, so three
                        // entries with one unreadable give a list of two. An empty body or a
                        // missing list gives an empty list.
                        case METHOD_GET_LICENSES_V7: {
                            List<PCLicense> licenses = new ArrayList<>();
                            if (answer != null && !answer.isEmpty()) {
                                JSONObject data = Utilities.getNestedJson(answer, "answer");
                                if (data.has("mobile_licenses") && !data.isNull("mobile_licenses")) {
                                    JSONArray array = data.getJSONArray("mobile_licenses");
                                    for (int i = 0; i < array.length(); i++) {
                                        PCLicense license = LicenseManager.parseEncryptedLicense(array.getJSONObject(i));
                                        if (license != null) {
                                            licenses.add( license );
                                        }
                                    }
                                }
                            }
                            resItem.setResult(licenses);
                        }
                        break;
                        // Types not listed get the raw body string.
                        default:
                            resItem.setResult(answer);
                            break;
                    }
                } catch (Exception exception) {
                    Logger.logErrorWithThrowable("PCNetwork", "Error parsing answer from server", exception);
                    resItem.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                    if(response.getBinaryResponse() == null)
                    {
                        resItem.setResult(Utilities.parseErrorResponse(request.getRequestType(), response.getCode(), response.getResponse()));
                    }
                    else {
                        resItem.setResult(new PCNetError(9));
                    }
                }
            }
        } else
        {
            // Covers every other status and a missing response; a missing response is parsed as if
            // the server had answered 404.
            String answer = response != null ? response.getResponse() : null;
            Logger.logInfo("PCNetwork", "response result fail = " + answer);
            resItem.setResponseType(ResponseItem.ResponseEnum.RequestFail);
            resItem.setResult(Utilities.parseErrorResponse(request.getRequestType(), response == null ? HttpURLConnection.HTTP_NOT_FOUND : response.getCode(), answer));
        }
        return resItem;
    }

    /**
     * Builds the body string from params, optionally adding an event object. The event is added
     * only for external-url requests with a user whose flags enable event collection, from version
     * 2, and only when device info exists. device_info sits at the top of the body at version 2
     * and inside the event from version 3. At version 2 and below the body is wrapped in an
     * envelope. Any exception yields "{}".
     */
    @NonNull
    private String buildRequestJson(final @NonNull Request request, @NonNull Bundle params, final @Nullable DeviceInfo deviceInfo, final @Nullable PCUser user)
    {
        try
        {
            JSONObject jsonRequest = new JSONObject();
            putBundleIntoJson(jsonRequest, params);
            if( request.getRequestType().isUsesPcExternalUrl() && user != null && getApiVersion() > 1 && KeyFlags.hasEventCollection(user.flags) ) {
                if( deviceInfo != null ) {
                    JSONObject event = deviceInfo.eventJson(getJsonRequestVersion());
                    if(KeyFlags.hasDeviceInfoCollection(user.flags)) {
                        JSONObject info = getApiVersion() == 2
                                ? jsonRequest
                                : event;
                        info.put("device_info", deviceInfo.deviceInfoJson(user.flags, getApiVersion()));
                    }
                    jsonRequest.put("event", event);
                }
            }
            // The envelope names the schema by version, so version 2 gives
            // pc-request-schema-v2.json with request_version 2. request_type is the request id
            // with slashes stripped, and the converted body goes under request.
            if(getApiVersion() <= 2) {
                String requestTypeForJson = Request.RequestEnum.stripSlashes(request.buildRequestId());

                JSONObject jsonFinal = new JSONObject();
                jsonFinal.put("$schema", "pc-request-schema-v" + getApiVersion() + ".json");
                jsonFinal.put("request_version", getApiVersion());
                jsonFinal.put("request_type", requestTypeForJson);
                jsonFinal.put("request", jsonRequest);
                return Utilities.reencodeUtf8(jsonFinal.toString());
            } else {
                return Utilities.reencodeUtf8(jsonRequest.toString());
            }
        } catch (Exception ex)
        {
            Logger.logErrorWithThrowable("PCNetwork", "Error while making json-body for request", ex);
            // The fallback still lets the request go out, with an empty JSON object as body and,
            // where signing applies, a signature over "{}".
            return "{}";
        }
    }

    /**
     * Copies a Bundle into a JSONObject recursively. A nested Bundle becomes a nested object,
     * String, Long, Integer and Boolean values are copied, and a String[] becomes an array of
     * strings. An ArrayList must hold JSON object text, with each element parsed into an object.
     * Values of any other type are skipped. An exception ends the conversion, keeping keys already
     * written; which keys those are depends on keySet order.
     */
    private void putBundleIntoJson(JSONObject json, Bundle params)
    {
        try {
            Set<String> keys = params.keySet();
            for (final String key : keys) {
                Object value = params.get(key);
                if (value instanceof Bundle) {
                    JSONObject childJson = new JSONObject();
                    putBundleIntoJson(childJson, (Bundle)value);
                    json.put(key, childJson);
                } else if (value instanceof String) {
                    json.put(key, value);
                } else if (value instanceof Long) {
                    json.put(key, (long) value);
                } else if (value instanceof Integer) {
                    json.put(key, (int) value);
                } else if (value instanceof Boolean) {
                    json.put(key, (boolean) value);
                } else if (value instanceof String[]) {
                    String[] values = (String[]) value;
                    JSONArray arr = new JSONArray();
                    for (String val : values) {
                        arr.put(val);
                    }
                    json.put(key, arr);
                } else if (value instanceof ArrayList) {
                    JSONArray arr = new JSONArray();
                    for (Object val : (ArrayList) value) {
                        // Each element is cast to String and parsed as a JSON object; a non-string
                        // element or non-object text throws and ends the whole conversion.
                        JSONObject object = new JSONObject((String)val);
                        arr.put(object);
                    }
                    json.put(key, arr);
                }
            }
        } catch (Exception ex) {
            Logger.logErrorWithThrowable("PCNetwork", "Error in conventing params from bundle to json", ex);
        }
    }

    /**
     * Opens a connection and applies headers in order: the fixed User-Agent and Accept-Language,
     * then the caller's headers, then the SDK-wide customHttpHeaders. setRequestProperty replaces
     * an existing value, so a later source wins on the same name. Connect timeout is 10 seconds
     * and read timeout 20 seconds. Static, and used by both sendGet and sendPost.
     */
    static HttpURLConnection openConnection(String url, String requestMethod, Bundle headers) throws IOException {
        HttpURLConnection con;
        // The scheme is judged by the "https" prefix alone, and forceTls12 runs before any secure
        // connection is opened.
        boolean isHttps = url.startsWith("https");
        URL obj = new URL(url);
        if (isHttps) {
            Utilities.forceTls12();
            con = (HttpsURLConnection) obj.openConnection();
        } else {
            con = (HttpURLConnection) obj.openConnection();
        }

        con.setRequestMethod(requestMethod);
        con.setRequestProperty("User-Agent", "Mozilla/5.0");
        con.setRequestProperty("Accept-Language", "ru-RU,ru,en-US,en;q=0.5");
        if (headers != null) {
            Set<String> keys = headers.keySet();
            for (final String key : keys) {
                String value = headers.getString(key);
                con.setRequestProperty(key, value);
            }
        }
        Map<String, String> customHeaders = PCSDK.getInstance().customHttpHeaders;
        if (customHeaders != null) {
            for (final String key : customHeaders.keySet()) {
                String value = customHeaders.get(key);
                con.setRequestProperty(key, value);
            }
        }
        con.setConnectTimeout(10000);
        con.setReadTimeout(20000);
        return con;
    }

    /**
     * Returns null for 504 without touching any stream, because sendGet and sendPost use that code
     * to mark a timeout while reading the status. Success and redirect codes read the input
     * stream, other codes read the error stream, and a null error stream gives null. The bytes are
     * decoded as UTF-8 in 4096-byte reads.
     */
    private String readResponseText(HttpURLConnection con, int responseCode) throws IOException {
        if(responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
            return null;
        }
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        byte[] bb = new byte[4096];
        int len;
        InputStream inputStream;
        if (responseCode >= 200 && (responseCode < 300 || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER || responseCode == 307 || responseCode == 308)) {
            inputStream = con.getInputStream();
        } else {
            inputStream = con.getErrorStream();
        }
        if (inputStream == null) {
            return null;
        }
        while ((len = inputStream.read(bb)) != -1) {
            buff.write(bb, 0, len);
        }
        return buff.toString("UTF-8");
    }

    /**
     * Uses the same input-stream or error-stream choice as readResponseText but returns the raw
     * bytes; used for octet-stream replies that are not transaction downloads.
     */
    private byte[] readResponseBytes(HttpURLConnection con, int responseCode) throws IOException {
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        byte[] bb = new byte[4096];
        int len;
        InputStream inputStream;
        if (responseCode >= 200 && (responseCode < 300 || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER || responseCode == 307 || responseCode == 308)) {
            inputStream = con.getInputStream();
        } else {
            inputStream = con.getErrorStream();
        }
        while ((len = inputStream.read(bb)) != -1) {
            buff.write(bb, 0, len);
        }
        return buff.toByteArray();
    }

    /**
     * Streams a 200 reply into a file named after the transaction id with a .tbd suffix in the
     * cache directory, replacing any earlier content. Any other status throws internally, so the
     * method returns null. After a failure a partly written file is deleted. An interrupt is
     * rethrown so executeRequest can report TaskCancelled; every other failure returns null.
     */
    private File saveTransactionBinary(HttpURLConnection con, int responseCode, String transactionId) throws InterruptedIOException {
        File file = null;
        try {
            Logger.logDebug("PCNetwork", " ---- getTransactionBinaryDataResponse");

            file = new File(context.getCacheDir(), transactionId + ".tbd");
            Logger.logDebug("PCNetwork", file.createNewFile() ? "New file created" : "Overriding existing file");
            if (!file.setWritable(true)) {
                throw new Exception("Cannot write to file " + file.getAbsolutePath());
            }

            // 256 KiB, that is 262144 bytes per read.
            final int bufferSize = 256 * 1024;
            byte[] buff = new byte[bufferSize];

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = con.getInputStream();
                int n;
                int saved = 0;

                // Reports 0 bytes first. getContentLength is -1 when the server sends no length,
                // so listeners must cope with an unknown total.
                if (binaryDataCallback != null) binaryDataCallback.onProgressChanged(saved, con.getContentLength());

                // Opened with append set to false, so a file left by an earlier download of the
                // same id is overwritten, not extended.
                try (FileOutputStream os = new FileOutputStream(file, false)) {
                    while ((n = is.read(buff)) != -1) {
                        saved += n;

                        os.write(buff, 0, n);

                        if (binaryDataCallback != null) binaryDataCallback.onProgressChanged(saved, con.getContentLength());
                    }

                } catch (Exception ex) {
                    Logger.logErrorWithThrowable("PCNetwork", "Caught exception after read " + saved + " bytes", ex);
                    throw ex;
                }

                Logger.logDebug("PCNetwork", "Successfully saved " + file.length() + " bytes of transaction binary data to " + file.getAbsolutePath());
            } else {
                throw new Exception("Response code is " + responseCode + "(" + con.getResponseMessage() + "), transaction data will not be saved");
            }
        } catch (InterruptedIOException e) {
            Logger.logErrorWithThrowable("PCNetwork", "Downloading binary data was interrupted", e);
            if (file.exists()) {
                Logger.logError("PCNetwork", "Error occurred while receiving transaction data but file was created (" + file.getAbsolutePath() + ") - deleting it: " + file.delete());
            }
            throw e;
        } catch (Exception ex) {
            Logger.logErrorWithThrowable("PCNetwork", "Cannot save transaction binary data to file", ex);
            if (file != null && file.exists()) {
                Logger.logError("PCNetwork", "Error occurred while receiving transaction data but file was created (" + file.getAbsolutePath() + ") - deleting it: " + file.delete());
            }
            return null;
        }
        return file;
    }

    /**
     * Sends the body and wraps the reply in an ApiResponse. The auth header is computed from the
     * exact body string before it is written, so the signature matches what the server receives.
     * If signing fails, an ApiResponse carrying the error is returned and nothing is sent. A
     * timeout while reading the status becomes 504, an interrupt is rethrown, and any other
     * failure leaves the 401 default. The Content-Type of the reply decides between a file, raw
     * bytes and text.
     */
    private ApiResponse sendPost(String url, TYPE_REQUEST requestType, String request, final PCUser user, Bundle headers) throws IOException
    {
        HttpURLConnection con = openConnection(url, requestType.name(), headers);
        if (user != null && request!= null) {
            CryptoHelper.CryptographyOperationResult res = computeAuthCode(user, request);
            if(res.error != null) return new ApiResponse(res.error);
            // The signature bytes are sent hex-encoded; the header is named Authorization below
            // version 3 and PC-Authorization from version 3.
            String hex = ByteConverter.byteToHex(res.result);
            String header = "Authorization";
            if(getApiVersion() >= 3) header = "PC-Authorization";

            Logger.logDebug("PCNetwork", "Set Authorization header: " + header);
            Logger.logDebug("PCNetwork", "API Version is " + getApiVersion() + ", Set Authorization header: " + header);


            con.setRequestProperty(header, hex);
        }
        if (request != null && !request.isEmpty()) {
            // Chosen from the first character: a body starting with '<' is sent as XML, anything
            // else as JSON, both tagged utf-8.
            con.setRequestProperty("Content-Type", (request.charAt(0) == '<' ? "application/xml" : "application/json") + "; charset=utf-8");
        }
        con.setRequestProperty("Accept-Charset", "UTF-8");

        // These headers were already set in openConnection and are set again with the same values
        // here.
        if (headers != null) {
            Set<String> keys = headers.keySet();
            for (final String key : keys) {
                String value = headers.getString(key);
                con.setRequestProperty(key, value);
            }
        }

        // Logged before the body is written, because request properties can no longer be read once
        // the connection is open.
        NetworkClient.logRequestHeaders(con);

        if (request != null && !request.isEmpty()) {
            // Send post request
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
            bufferedWriter.write(request);
            bufferedWriter.close();

            wr.flush();
            wr.close();
        }

        // Stays 401 only if getResponseCode fails with an exception other than the two handled I/O
        // types.
        int responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;

        try {
            responseCode = con.getResponseCode();
        } catch (SocketTimeoutException ex) {
            Logger.logErrorWithThrowable("PCNetwork", "Reached socket timeout", ex);
            responseCode = HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
        } catch (InterruptedIOException ex) {
            Logger.logErrorWithThrowable("PCNetwork", "Task was interrupted", ex);
            throw ex;
        } catch (Exception ex) {
            Logger.logErrorWithThrowable("PCNetwork", "Caught exception", ex);
        }

        Logger.logInfo("PCNetwork", "Sending 'POST' with URL : " + url);
        Logger.logDebug("PCNetwork", "Post parameters : " + request);
        Logger.logVerbose("PCNetwork", "Request headers:");
        Logger.logInfo("PCNetwork", "Response Code : " + responseCode);
        Logger.logInfo("PCNetwork", "Response location : " + con.getHeaderField("location"));
        String contentType = con.getHeaderField("Content-Type");
        Logger.logInfo("PCNetwork", "Response Content-Type : " + contentType);
        Logger.logInfo("PCNetwork", "Response Content-length: " + con.getHeaderField("Content-Length"));

        // An octet-stream reply is binary. When the URL looks like a transaction binary-data
        // request it is saved to a file; otherwise it is read into memory.
        if (contentType != null && contentType.equalsIgnoreCase("application/octet-stream")) {
            final String binaryDataRequest = Request.RequestEnum.METHOD_GET_BINARY_DATA_V3.getRequestId();
            // The URL must start with the user's pcExternalUrl and end with the last path segment
            // of the binary-data request id; for a URL ending in /abc/data, baseUrl ends at /abc
            // and transactionId becomes abc.
            if (url.startsWith(user.pcExternalUrl) && url.endsWith(binaryDataRequest.substring(binaryDataRequest.lastIndexOf('/') + 1))) {  // looks like we request transaction binary data
                Logger.logDebug("PCNetwork", "Trying to save response in file as it seems that transaction binary data was requested");
                final String baseUrl = url.substring(0, url.lastIndexOf('/'));
                final String transactionId = baseUrl.substring(baseUrl.lastIndexOf('/') + 1);
                Logger.logDebug("PCNetwork", "Transaction id extracted from URL: " + transactionId);
                File transactionBinaryFile = saveTransactionBinary(con, responseCode, transactionId);
                return new ApiResponse(transactionBinaryFile, responseCode, con.getHeaderField("location"));
            } else {
                byte[] response = readResponseBytes(con, responseCode);
                return new ApiResponse(response, responseCode, con.getHeaderField("location"));
            }
        } else {
            String response = readResponseText(con, responseCode);
            return new ApiResponse(response, responseCode, con.getHeaderField("location"));
        }
    }

    /**
     * In test mode, stores the query string and returns null without connecting. Otherwise the
     * query string built from params is appended to the URL, and the status defaults to 400 if
     * reading it fails for an unhandled reason. A timeout becomes 504, which makes
     * readResponseText return null.
     */
    private ApiResponse sendGet(String url, Bundle params, Bundle headers) throws IOException {
        if(testMode) {
            savedTestParams = Utilities.buildQueryString(params, false);
            return null;
        }
        HttpURLConnection con = NetworkClient.openConnection(url + Utilities.buildQueryString(params, false), "GET", headers);

        int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;

        try {
            responseCode = con.getResponseCode();
        } catch (SocketTimeoutException ex) {
            Logger.logErrorWithThrowable("PCNetwork", "Reached socket timeout", ex);
            responseCode = HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
        } catch (InterruptedIOException ex) {
            Logger.logErrorWithThrowable("PCNetwork", "Task was interrupted", ex);
            throw ex;
        } catch (Exception ex) {
            Logger.logErrorWithThrowable("PCNetwork", "Caught exception", ex);
        }

        Logger.logInfo("PCNetwork", "Sending 'GET' request to URL : " + url);
        Logger.logDebug("PCNetwork", "Get parameters : " + Utilities.buildQueryString(params, true));
        Logger.logInfo("PCNetwork", "Response Code : " + responseCode);
        Logger.logInfo("PCNetwork", "Response location : " + con.getHeaderField("location"));
        String response = readResponseText(con, responseCode);
        return new ApiResponse(response, responseCode, con.getHeaderField("location"));
    }

    /**
     * Computes the signature that sendPost hex-encodes into the auth header. The body bytes are
     * hashed with the user's crypto helper, then the hash is signed by PCUsersManager.signData. A
     * hashing error is returned as is, without signing. getBytes uses the platform default
     * charset, which on Android is UTF-8, matching how sendPost writes the body.
     */
    private CryptoHelper.CryptographyOperationResult computeAuthCode(PCUser user, String request) {
        Logger.logDebug("PCNetwork", "getReqAuthCode::json = " + request);
        Logger.logDebug("PCNetwork", "getReqAuthCode::hex = " + ByteConverter.byteToHex(request.getBytes()));
        CryptoHelper.CryptographyOperationResult result = user.getCryptoHelper().generateHash(request.getBytes());
        if(result.error != null) return result;
        byte[] sha = result.result;
        Logger.logDebug("PCNetwork", "getReqAuthCode::sha = " + ByteConverter.byteToHex(sha));
        result = PCUsersManager.signData(user, sha);

        Logger.logInfo("PCNetwork", "getReqAuthCode:: ***");
        return result;
    }

    /**
     * Lists the headers set so far at verbose level. It must run before the connection is used,
     * because getRequestProperties throws IllegalStateException once connected. The catch keeps a
     * logging failure from aborting the request.
     */
    private static void logRequestHeaders(URLConnection con) {
        try {
            for (String key : con.getRequestProperties().keySet()) {
                Logger.logVerbose("PCNetwork", "    " + key + " = " + con.getRequestProperty(key));
            }
        } catch (Exception ex) {
            Logger.logWarningWithThrowable("PCNetwork", "Failed to list request headers", ex);
        }
    }

    /**
     * Method sends a request to the PayControl server for an API health check to determine the current supported API version.
     * @param callback takes an implementation of this interface to handle the return of the
     *                 determined current version of the PayControl API.
     *
     * @see ApiVersionCallback
     */
    @Override
    public void detectAPIVersion(final @NonNull InteractionManager.ApiVersionCallback callback) {
        request(new Request(Request.RequestEnum.METHOD_HEALTH_CHECK), TYPE_REQUEST.GET, new Bundle(), PCSDK.getInstance().deviceInfo, null, new ResponseCallback() {
            @Override
            public void onResponse(ResponseItem response) {
                // Maps the health-check outcome: cancellation is forwarded, a network-unavailable
                // failure (PCNetError type 1) stays type 1, and any other PCError becomes type 3.
                // A failure without an error object becomes type 1 on 504 and a null error
                // otherwise.
                if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                    PCSDK.runCallback(callback::onTaskCancelled);
                } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                    if (response.getResult() instanceof PCNetError && ((PCNetError) response.getResult()).getType() == 1) {
                        PCSDK.runCallback(() -> callback.error(new PCNetError(1)));
                    } else if (response.getResult() instanceof PCError) {
                        PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
                    } else {
                        PCSDK.runCallback(() -> callback.error(response.getIntResult() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT ? new PCNetError(1) : null));
                    }
                } else {
                    // An int result of 0 means the reply carried no version, as with a 405
                    // success, so the client's current version is reported instead.
                    PCSDK.runCallback(() -> callback.onVersion(response.getIntResult() == 0 ? getApiVersion() : response.getIntResult()));
                }
            }

            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.runCallback(() -> callback.onTaskCreated(task));
            }
        });
    }

    /**
     * Entry point for every call. A null context drops the call without any callback. In test mode
     * the request runs synchronously on the caller's thread, and the callback never fires. Without
     * network the callback gets PCNetError type 1 and no task is created. Otherwise the work runs
     * on a thread queued in PCTasksManager under a tag derived from the request type, and both
     * callbacks go through PCSDK.runCallback.
     */
    public void request(final @NonNull Request request, final @NonNull TYPE_REQUEST typeRequest, final @NonNull Bundle params, final @Nullable DeviceInfo deviceInfo, final @Nullable PCUser user, final @NonNull ResponseCallback callback)
    {
        if( null == context)
        {
            return;
        }
        if (testMode)
        {
            Logger.logWarning("PCNetwork", "SDK in test mode");
            executeRequest(baseUrl, request, typeRequest, params, deviceInfo, user, false);
            return;
        }

        if (!Utilities.isNetworkAvailable(context))
        {
            ResponseItem resItem = new ResponseItem();
            resItem.setResponseType(ResponseItem.ResponseEnum.RequestFail);
            resItem.setResult(new PCNetError(1));
            PCSDK.runCallback(() -> callback.onResponse(resItem));
            return;
        }
        final PCTask task = PCTasksManager.enqueueTask(new Thread(() -> {
            ResponseItem response = executeRequest(baseUrl, request, typeRequest, params, deviceInfo, user, false);
            Logger.logInfo("PCNetwork", "response type = " + response.getResponseType());
            // Only one redirect is followed: the retry uses the Location as a complete address
            // with withoutUrl true, and a second Redirect result reaches the callback unchanged.
            if (response.getResponseType() == ResponseItem.ResponseEnum.Redirect) {
                response = executeRequest(response.getResult().toString(), request, typeRequest, params, deviceInfo, user, true);
            }
            // The finished task is removed from the manager by its thread id before the response
            // is delivered.
            PCTasksManager.removeTasksByThreadId(Thread.currentThread().getId());
                final ResponseItem finalResponse = response;
                PCSDK.runCallback(() -> callback.onResponse(finalResponse));
        }), PCTasksManager.getTagForRequest(request.getRequestType()));

        PCSDK.runCallback(() -> callback.onTaskCreated(task));
    }

    /**
     * Callback pair used by request: onTaskCreated fires once the work is queued, and onResponse
     * once with the final item; neither fires when the context is null or in test mode.
     */
    interface ResponseCallback
    {
        void onResponse(ResponseItem response);
        void onTaskCreated(PCTask task);
    }

    // Registration
    protected void registerUser2(PCUser user, Bundle params, boolean attachDeviceFingerPrint, boolean attachPushToken, boolean attachPublicKey, boolean attachNFCpublicKey, PCRegisterCallback callback) {
        // Registers the user with a PATCH request and, on success, copies what was attached onto
        // the user. This covers the fingerprint flag, the push token and its service type, and the
        // app_extra value from the reply. The user is saved only if it already has a storage id.
        // On cancellation or failure, a newly attached signature key pair is discarded.
        request(new Request(Request.RequestEnum.METHOD_REGISTER), TYPE_REQUEST.PATCH, params, PCSDK.getInstance().deviceInfo, user, new ResponseCallback() {
            @Override
            public void onResponse(ResponseItem response) {
                if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                    // On cancellation the signature key pair is cleared only when a public key was
                    // attached and the NFC key was not; the failure branch below clears it
                    // whenever a public key was attached.
                    if (attachPublicKey && !attachNFCpublicKey) {
                        user.clearKeyPair(PCUser.KeyPairType.SIGNATURE);
                    }

                    PCSDK.runCallback(callback::onTaskCancelled);
                    return;
                }
                // Any type other than TaskCancelled and RequestFail is treated as a successful
                // registration.
                if (response.getResponseType() != ResponseItem.ResponseEnum.RequestFail) {
                    if (attachDeviceFingerPrint) {
                        user.flags = KeyFlags.setFingerPrint(user.flags, true);
                        user.isFingerPrintSet = true;
                    }
                    if (attachPushToken) {
                        // The token is taken from the push_address Bundle that was sent in params,
                        // so the user records exactly what the server received.
                        Bundle pushAddress = params.getBundle("push_address");
                        if (pushAddress != null) {
                            user.registeredPushToken = pushAddress.getString("device_push_id", null);
                            if (user.registeredPushToken != null) {
                                String type = pushAddress.getString("device_type", null);
                                // The service type is matched against each enum value; a missing
                                // or unknown device_type falls back to Firebase.
                                PCPushServiceType serviceType = PCPushServiceType.Firebase;
                                if (type != null) {
                                    for (PCPushServiceType st : PCPushServiceType.values()) {
                                        if (st.value.equals(type)) {
                                            serviceType = st;
                                            break;
                                        }
                                    }
                                }
                                user.registeredPushServiceType = serviceType;
                            }
                        }
                    }
                    try {
                        // app_extra is read from the raw reply string; a parsing failure is only
                        // logged and still ends in success.
                        JSONObject json = Utilities.getNestedJson((String) response.getResult(), "answer", "app_extra");
                        user.appExtra = Utilities.getStringOrNull(json, "app_extra");
                    } catch (Exception ex) {
                        Log.e("PCNetwork", "Cannot parse result from server while register user", ex);
                    }

                    // Only a user that already has a storage id is written back; a user not yet
                    // stored keeps the changes in memory only.
                    if (user.storageId != null) {
                        PCUsersManager.updateUser(user);
                    }

                    PCSDK.runCallback(callback::success);

                } else {
                    if (attachPublicKey) { // rollback of abandoned public key
                        user.clearKeyPair(PCUser.KeyPairType.SIGNATURE);
                    }

                    // The failure result is passed on as a PCAbstractError taken from the
                    // ResponseItem.
                    PCSDK.runCallback(() -> callback.error((PCAbstractError) response.getResult()));
                }
            }

            // Forwards the task handle so the caller can cancel the registration.
            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.runCallback(() -> callback.onTaskCreated(task));
            }
        });
    }

}
