/*
 * Sends the SDK's HTTP requests and turns the replies into ResponseItem results for an
 * ApiCallback. The public request method checks the context and the network, then runs the private
 * request on a thread queued with PCTasksManager, follows at most one redirect, and posts the
 * result to the main looper. GET requests go through requestGet and are mapped by status code.
 * Every other method goes through requestJson: getJSONForRequest and bundleToJson build the body,
 * requestPost signs it with getReqAuthCode and sends it, and the reply is parsed according to the
 * request type. The static inTestMode flag makes both paths store the outgoing body or query in
 * savedTestRequestParams instead of connecting, and the plain* methods send raw POST, multipart or
 * GET requests outside that pipeline.
 */
package tech.brisavik.sdk.v5;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.PCNetworkInteractor.TYPE_REQUEST;
import tech.brisavik.sdk.v5.utils.PCGetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

@SuppressWarnings("WeakerAccess")
class PCNetwork {
    /**
     * Base address that the public request method hands to the private request; the plain* methods
     * ignore it and take their own URL.
     */
    private String url;
    /**
     * Set from outside the class. When non-null, getTransactionBinaryDataResponse calls it with
     * (bytes saved so far, Content-Length) once before reading and again after every chunk; the
     * total is -1 when the server sends no length, as URLConnection.getContentLength returns.
     */
    PCGetTransactionBinaryDataCallback binaryDataCallback;
    /**
     * Needed for the network check, the cache directory that binary data is saved to, and the main
     * looper that callbacks are posted on; with a null context the public request method returns
     * without calling its callback.
     */
    private Context context;
    /**
     * Static, so it is shared by every instance. While true, the public request runs on the
     * calling thread with no network check and no callback, and requestJson and requestGet store
     * their payload in savedTestRequestParams and return null.
     */
    static boolean inTestMode = false;
    /**
     * Holds only the most recent capture and is overwritten by each call: the JSON body for
     * non-GET requests, or the query string from Utilities.buildQueryString(params, false) for
     * GET.
     */
    static String savedTestRequestParams;

    PCNetwork(String url, Context context){
        this.context = context;
        this.url = url;
    }

    // A plain requester (the KYC's) that speaks to absolute URLs, not to a confirmation server of
    // some API version: the version-dependent branches below take the oldest layout.
    int getApiVersion() {
        return 1;
    }

    /**
     * Version placed in the JSON path segment and passed to eventInfo.eventJson; it follows
     * getApiVersion unless overridden.
     */
    int getJsonRequestVersion() {
        return getApiVersion();
    }

    /**
     * With getApiVersion returning 1 this yields "jsonrequest_v1". The GET and JSON URL builders
     * append it to the base URL, with "/remote" added for some request types.
     */
    String getJsonUrl() {
        return "jsonrequest_v" + getJsonRequestVersion();
    }

    /**
     * Picks the final URL and the transport for one attempt. isRedirect is true only on the retry
     * made with a Location value, and then that value is used as the URL unchanged. GET results
     * are built here; every other method is delegated to requestJson. The result is never null
     * except in test mode on the non-GET path, where requestJson returns null.
     */
    private ResponseItem request(@NonNull final String url, @NonNull final Request request,
                                 @NonNull final TYPE_REQUEST type, @NonNull Bundle args,
                                 @Nullable DeviceInfo eventInfo, @Nullable PCUser user,
                                 boolean isRedirect){

        ResponseItem item = new ResponseItem();
        String exUrl = url;

        if(type == TYPE_REQUEST.GET){
            ApiResponse response = null;
            try {
                // Three cases. For an external-URL request on a first attempt, the path is built
                // from the base: at version 3 or higher, templates use buildUserUrl with
                // "/remote", other types use buildUrl, and older versions use buildUrlWithPath (at
                // version 1 this is base plus "jsonrequest_v1"). A request that does not use the
                // external URL replaces the URL with its own request id. An external request on a
                // redirect keeps the given URL.
                boolean hasUrl = request.getRequestType().isUsesPcExternalUrl();
                if(hasUrl && !isRedirect){
                    if(getApiVersion() >= 3){
                        if(request.getRequestType() == Request.RequestEnum.METHOD_GET_TEMPLATES_V3) {
                            exUrl = Utilities.buildUserUrl(url, getJsonUrl() + "/remote", request, user);
                        } else {
                            exUrl = Utilities.buildUrl(url, request);
                        }
                    } else {
                        exUrl = Utilities.buildUrlWithPath(url, getJsonUrl());
                    }
                } else if(!hasUrl){
                    exUrl = request.buildRequestId();
                }
                // args become the query string; no extra headers are sent.
                response = requestGet(exUrl, args, null);
            } catch (Exception e) {
                Logger.logErrorWithThrowable("PCNetwork", "Error has occurred while GET request", e);
            }
            Logger.logInfo("PCNetwork", request.getRequestType().name() + ": response = " + response + "; response code = " +
                    (response == null ? 0 : response.getCode()) + ", version = " +
                    getApiVersion());
            // RequestFail is the default; only the branches below switch it to success.
            item.setResponseType(ResponseItem.ResponseEnum.RequestFail);
            if(response != null){
                // A 405 reply is reported as RequestSuccess with no result set.
                if(response.getCode() == HttpURLConnection.HTTP_BAD_METHOD){
                    item.setResponseType(ResponseItem.ResponseEnum.RequestSuccess);
                } else if(response.getCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT){
                    item.setIntResult(response.getCode());
                } else if(response.getCode() == HttpURLConnection.HTTP_OK){
                    // Only a 200 reply is parsed; any other code not handled above leaves
                    // RequestFail with no result.
                    switch(request.getRequestType()){
                        case METHOD_GET_TEMPLATES_V3:
                            try {
                                String template = Utilities.getNestedJson(response.getResponse(),
                                        "answer").getString("auth_template");
                                item.setResponseType(ResponseItem.ResponseEnum.RequestSuccess);
                                item.setResult(template);
                            } catch (Exception ignored){
                                if(response.getBinaryResponse() == null) {
                                    item.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                                    item.setResult(Utilities.parseErrorResponse(request.getRequestType(),
                                            response.getCode(), response.getResponse()));
                                    break;
                                }
                            }
                            break;
                        case METHOD_HEALTH_CHECK:
                            try {
                                // The version is read from the top-level "pc_api_version" field
                                // and returned as the int result; any parse failure leaves
                                // RequestFail with no result.
                                JSONObject object = new JSONObject(response.getResponse());
                                int version = object.getInt("pc_api_version");
                                item.setResponseType(ResponseItem.ResponseEnum.RequestSuccess);
                                item.setIntResult(version);
                            } catch (Exception ignored){}
                            break;
                        default:
                            // Other GET types return the raw body string unparsed.
                            item.setResult(response.getResponse());
                            item.setResponseType(ResponseItem.ResponseEnum.RequestSuccess);
                            break;
                    }
                }
            }
        } else {
            // A fresh event id is generated on each attempt, so a redirect retry sends a different
            // id from the first try.
            if(eventInfo != null) eventInfo.generateEventId();
            // Only types that do not use the external base swap the URL for their request id;
            // external types keep it, and requestJson adds the path.
            if(!request.getRequestType().isUsesPcExternalUrl())
                exUrl = request.buildRequestId();
            // A null or empty URL fails with PCNetError(4) without any network call.
            if(exUrl != null && !exUrl.isEmpty()) {
                item = requestJson(exUrl, request, type, args, eventInfo, user, isRedirect);
            } else{
                item.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                item.setResult(new PCNetError(4));
            }
        }

        return item;
    }

    /**
     * Builds the final URL, adds the time interval for signed requests, then posts the JSON body
     * and maps the status code and body to a ResponseItem. It returns null only in test mode,
     * after capturing the body.
     */
    private ResponseItem requestJson(@NonNull final String url, @NonNull final Request request,
                                     @NonNull final TYPE_REQUEST type, @NonNull Bundle args,
                                     @Nullable DeviceInfo eventInfo, @Nullable PCUser user,
                                     boolean isRedirect) {
        ResponseItem item = new ResponseItem();
        ApiResponse response = null;
        Utilities.logBundleParams(args);
        Logger.logInfo("PCNetwork", "request = " + request + ", values = " + Arrays.toString(request.getRequestValues()));
        String exUrl = url;
        try {
            boolean hasUrl = request.getRequestType().isUsesPcExternalUrl();
            // At version 2 or lower the path is getJsonUrl(); at 3 or higher buildUserUrl is used,
            // with "/remote" appended only for METHOD_KEY_UPDATE_V4. A redirect attempt keeps the
            // Location URL in both cases.
            if(hasUrl){
                if(getApiVersion() <= 2){
                    if(!isRedirect) exUrl = Utilities.buildUrlWithPath(url, getJsonUrl());
                } else {
                    if(!isRedirect) {
                        String uri = request.getRequestType() == Request.RequestEnum.METHOD_KEY_UPDATE_V4
                                ? "/remote" : "";
                        exUrl = Utilities.buildUserUrl(url, getJsonUrl() + uri, request, user);
                    }
                }
            }
            // This writes into the caller's Bundle. The redirect retry reuses the same args, and
            // putLong then replaces the earlier value with a fresh tick count.
            if(getApiVersion() >= 4 && request.getRequestType().isRequiresAuth() && user != null)
                args.putLong("time_interval", user.getCodeTicks());
            if(inTestMode) {
                // In test mode the full body, including any time_interval added above, is stored
                // for inspection and nothing is sent.
                savedTestRequestParams = getJSONForRequest(request, args, eventInfo, user);
                return null;
            } else {
                String json = getJSONForRequest(request, args, eventInfo, user);
                // The user is passed on only at version 2 or higher, and requestPost signs only
                // when it gets a user, so at version 1 the body goes out without an authorization
                // header.
                response = requestPost(exUrl, type, json, (getApiVersion() >= 2 ? user : null),
                        null);
            }
        } catch (Exception e) {
            // A thrown exception leaves response null, which the final else reports as a 404-coded
            // error.
            Logger.logErrorWithThrowable("PCNetwork", "Error has occurred while POST request", e);
        }
        Logger.logInfo("PCNetwork", "Result response = " + response + ", response code = " +
                (response == null ? 0 : response.getCode()) + ", version = " + getApiVersion());
        // A 404 is parsed with a null body, so any error text the server sent is not used.
        if(response != null && response.getCode() == HttpURLConnection.HTTP_NOT_FOUND){
            item.setResponseType(ResponseItem.ResponseEnum.RequestFail);
            item.setResult(Utilities.parseErrorResponse(request.getRequestType(),
                    response.getCode(), null));
        } else if(response != null && (response.getCode() >= 200 && (response
                .getCode() < 300 ||
                response.getCode() == HttpURLConnection.HTTP_MOVED_PERM || response.getCode() == HttpURLConnection.HTTP_MOVED_TEMP ||
                response.getCode() == HttpURLConnection.HTTP_SEE_OTHER || response.getCode() == 307 ||
                response.getCode() == 308))){
            if(response.getCode() == HttpURLConnection.HTTP_MOVED_PERM || response.getCode() == HttpURLConnection.HTTP_MOVED_TEMP ||
                    response.getCode() == HttpURLConnection.HTTP_SEE_OTHER || response.getCode() == 307 ||
                    response.getCode() == 308){
                Logger.logInfo("PCNetwork", "response json redirect");
                // A redirect without a Location header is a failure. Otherwise the item becomes
                // Redirect with the location as its result, and the public request re-issues the
                // call once to that address with isRedirect true.
                if(response.getLocation() == null || response.getLocation().isEmpty()){
                    String error = response.getResponse();
                    item.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                    item.setResult(Utilities.parseErrorResponse(request.getRequestType(),
                            response.getCode(), error));
                } else {
                    item.setResponseType(ResponseItem.ResponseEnum.Redirect);
                    item.setResult(response.getLocation());
                }
            } else {
                String result = response.getResponse();
                Logger.logInfo("PCNetwork", "Response json result (" + (result == null ? 0 : result.length())
                        + " bytes)");
                // Success is set first; individual cases downgrade it, and any exception in the
                // switch is handled by the catch below.
                item.setResponseType(ResponseItem.ResponseEnum.RequestSuccess);
                try {
                    switch (request.getRequestType()){
                        case METHOD_GET_TRANSACTION_DATA:
                        case METHOD_GET_TRANSACTION_DATA_V3:
                            // Both transaction-data types import the whole body; a null import is
                            // a failure carrying the parsed server error.
                            PCTransaction transaction = PCTransactionsManager.importTransaction(result);
                            if(transaction == null){
                                Logger.logError("PCNetwork", "Parse transaction data failed");
                                item.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                                item.setResult(Utilities.parseErrorResponse(request.getRequestType(),
                                        response.getCode(), response.getResponse()));
                            } else {
                                item.setResult(transaction);
                            }
                            break;
                        case METHOD_GET_TEMPLATES_V3:
                            String template = Utilities.getNestedJson(result, "answer")
                                    .getString("auth_template");
                            item.setResult(template);
                            break;
                        case METHOD_GET_TRANSACTIONS:
                        case METHOD_GET_TRANSACTIONS_V3:
                        case METHOD_GET_AUTOCONFIRM_TRANSACTIONS_V3:
                            // An empty or null body, or a missing or null transaction_list, gives
                            // an empty id array, which still counts as success. For example,
                            // {"answer":{"transaction_list":["a","b"]}} gives {"a","b"}.
                            String[] ids = new String[0];
                            if((result != null && !result.isEmpty())){
                                JSONObject json = Utilities.getNestedJson(result, "answer");
                                if(json.has("transaction_list") &&
                                        !json.isNull("transaction_list")){
                                    JSONArray array =
                                            json.getJSONArray("transaction_list");
                                    ids = new String[array.length()];
                                    for(int i=0;i<array.length();i++) {
                                        ids[i] = array.getString(i);
                                        Logger.logDebug("PCNetwork", ids[i]);
                                    }
                                }
                            }
                            item.setResult(ids);
                            break;
                        case METHOD_GET_BINARY_DATA_V3:
                            // This succeeds only when requestPost saved the octet-stream reply to
                            // a cache file; otherwise the result is PCNetError(9).
                            if(response.getFileResponse() == null){
                                item.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                                item.setResult(new PCNetError(9));
                            } else {
                                item.setFileResult(response.getFileResponse());
                            }
                            break;
                        case METHOD_GET_SCORING_SETTINGS:
                            // Settings are read from answer.scoring_settings and converted by
                            // ScoringSettings.fromJson.
                            JSONObject object = Utilities.getNestedJson(result, "answer",
                                    "scoring_settings");
                            ScoringSettings settings = ScoringSettings.fromJson(object);
                            item.setResult(settings);
                            break;
                        case METHOD_KEY_UPDATE_V4:
                        case METHOD_KEY_RENEW_RESPONSE_V4:
                            // The key JSON comes as a string under answer.key_updated.key_json.
                            // Every backslash is stripped, not only escape sequences, before
                            // PCUsersManager.importUser parses it.
                            PCUser updatedUser = PCUsersManager.importUser(Utilities.getNestedJson(result,
                                    "answer", "key_updated").getString("key_json").replace("\\",""));
                            item.setResult(updatedUser);
                            break;
                        case METHOD_KEY_RENEW_CHALLENGE_V4:
                            JSONObject challengeJson = Utilities.getNestedJson(result, "answer",
                                    "renew_key_challenge");
                            // The renewal challenge is read from answer.renew_key_challenge into a
                            // new AuthChallengeData.
                            AuthChallengeData challenge = new AuthChallengeData();
                            challenge.readFromJson(challengeJson);
                            item.setResult(challenge);
                            break;
                        case METHOD_LOQ_GET_TRANSACTION_ID_V3:
                            // Unlike the other cases, transactionId is read with no nested path
                            // given to getNestedJson.
                            JSONObject lqrJson = Utilities.getNestedJson(result);
                            item.setResult(lqrJson.getString("transactionId"));
                            break;
                        case METHOD_GET_OPERATIONS_V4:
                            // Same extraction as the transaction list but from
                            // answer.operations_list; missing, null or empty data gives an empty
                            // array and still counts as success.
                            String[] operation_ids = new String[0];
                            if((result != null && !result.isEmpty())){
                                JSONObject json = Utilities.getNestedJson(result, "answer");
                                if(json.has("operations_list") &&
                                        !json.isNull("operations_list")){
                                    JSONArray array =
                                            json.getJSONArray("operations_list");
                                    operation_ids = new String[array.length()];
                                    for(int i=0;i<array.length();i++) {
                                        operation_ids[i] = array.getString(i);
                                        Logger.logDebug("PCNetwork", operation_ids[i]);
                                    }
                                }
                            }
                            item.setResult(operation_ids);
                            break;
                        case METHOD_GET_OPERATION_DATA_V4:
                            // An operation that fails to import is reported as PCNetError(9), not
                            // as the parsed server error used for transactions.
                            PCOperation operation = PCOperationsManager.importOperation(result);
                            if(operation == null){
                                Logger.logError("PCNetwork", "Parse transaction data failed");
                                item.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                                item.setResult(new PCNetError(9));
                            } else {
                                item.setResult(operation);
                            }
                            break;
                        case METHOD_PROCESS_OPERATION_V4:
                            // The answer.operation_processed array is returned as a JSONArray, not
                            // converted to strings.
                            JSONArray operationIds =
                                    Utilities.getNestedJson(response.getResponse(),
                                            "answer").getJSONArray("operation_processed");
                            item.setResult(operationIds);
                            break;
                        case METHOD_PKI_GET_CERTIFICATE_STATUS_V4:
                            // A null from PCCertificateInfo.parse is a failure carrying the parsed
                            // server error.
                            PCCertificateInfo info = PCCertificateInfo.parse(result);
                            if(info != null){
                                item.setResult(info);
                            } else {
                                Logger.logError("PCNetwork", "Cannot parse cert status from answer");
                                item.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                                item.setResult(Utilities.parseErrorResponse(request.getRequestType(),
                                        response.getCode(), response.getResponse()));
                            }
                            break;
                        default:
                            // Other types return the raw body string.
                            item.setResult(result);
                            break;
                    }
                } catch (Exception e){
                    Logger.logErrorWithThrowable("PCNetwork", "Error parsing answer from server", e);
                    item.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                    // Any parse exception turns the item into a failure; a text reply gets the
                    // server error parsed from its body, a binary reply gets PCNetError(9).
                    if(response.getBinaryResponse() == null) {
                        item.setResult(
                                Utilities.parseErrorResponse(request.getRequestType(),
                                        response.getCode(), response.getResponse()));
                    } else {
                        item.setResult(new PCNetError(9));
                    }
                }
            }
        } else {
            // Covers 1xx, 3xx codes other than the five redirects, 4xx other than 404, 5xx, and a
            // null response; a null response is reported with code 404.
            String result = null;
            if(response != null){
                result = response.getResponse();
            }
            Logger.logInfo("PCNetwork", "response result fail = " + result);
            item.setResponseType(ResponseItem.ResponseEnum.RequestFail);
            item.setResult(Utilities.parseErrorResponse(request.getRequestType(),
                    response == null ? 404 : response.getCode(), result));
        }
        return item;
    }

    /**
     * Builds the request body from args. An event object is attached only when all five hold: the
     * type uses the external URL, the user is non-null, the version is above 1, the user's flags
     * enable event collection, and eventInfo is non-null. At version 1 no event is ever added.
     */
    @SuppressLint("DefaultLocale")
    private String getJSONForRequest(@NonNull Request request,
                                     @NonNull Bundle args, @Nullable DeviceInfo eventInfo,
                                     @Nullable PCUser user){
        try {
            JSONObject body = new JSONObject();
            bundleToJson(body, args);
            if(request.getRequestType().isUsesPcExternalUrl() && user != null &&
                    getApiVersion() > 1 && KeyFlags.hasEventCollection(user.flags) &&
                    eventInfo != null) {
                JSONObject event = eventInfo.eventJson(getJsonRequestVersion());
                // Device info is added only when the user's flags allow it; at version 2 or lower
                // it sits beside the event in the body, at 3 or higher it goes inside the event.
                if(KeyFlags.hasDeviceInfoCollection(user.flags)) {
                    if(getApiVersion() <= 2){
                        body.put("device_info", eventInfo.deviceInfoJson(user.flags, getApiVersion()));
                    } else {
                        event.put("device_info", eventInfo.deviceInfoJson(user.flags, getApiVersion()));
                    }
                }
                body.put("event", event);
            }
            // Up to version 2 the body is wrapped in an envelope. At version 2 that is
            // {"$schema":"pc-request-schema-v2.json","request_version":2,"request_type":<request
            // id without slashes>,"request":<body>}. From version 3 the bare body is sent.
            if(getApiVersion() <= 2){
                JSONObject result = new JSONObject();
                result.put("$schema",
                        "pc-request-schema-v" + getApiVersion() + ".json");
                result.put("request_version", getApiVersion());
                result.put("request_type", Request.RequestEnum
                        .stripSlashes(request.buildRequestId()));
                result.put("request", body);
                return Utilities.reencodeUtf8(result.toString());
            } else return Utilities.reencodeUtf8(body.toString());
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCNetwork", "Error while making json-body for request", e);
        }
        // On any exception "{}" is returned, and callers still sign and send that.
        return "{}";
    }

    /**
     * Copies Bundle entries into json recursively: nested Bundles become objects; String, Long,
     * Integer and Boolean are copied as is; String[] becomes an array of strings. Entries of any
     * other type, such as Double or int[], are skipped.
     */
    private void bundleToJson(JSONObject json, Bundle bundle){
        try {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if(value instanceof Bundle){
                    JSONObject obj = new JSONObject();
                    bundleToJson(obj, (Bundle)value);
                    json.put(key, obj);
                } else if(value instanceof String){
                    json.put(key, (String)value);
                } else if(value instanceof Long){
                    json.put(key, (Long)value);
                } else if(value instanceof Integer){
                    json.put(key, (Integer)value);
                } else if(value instanceof Boolean){
                    json.put(key, (Boolean)value);
                } else if(value instanceof String[]){
                    JSONArray ojs = new JSONArray();
                    for(String s : (String[])value) {
                        ojs.put(s);
                    }
                    json.put(key, ojs);
                } else if(value instanceof ArrayList){
                    JSONArray array = new JSONArray();
                    for(String obj : (ArrayList<String>)value){
                        JSONObject arrObj = new JSONObject(obj);
                        array.put(arrObj);
                    }
                    json.put(key, array);
                }
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCNetwork", "Error in conventing params from bundle to json", e);
        }
    }

    /**
     * Opens a connection with the given method, default headers and timeouts; it is static so it
     * can be called without an instance. The HTTPS test is a case-sensitive "https" prefix check,
     * and forceTls12 runs before an HTTPS connection is opened.
     */
    static HttpURLConnection getHttpURLConnection(final String url, String requestMethod,
                                                  Bundle headers) throws IOException {
        boolean isHttps = false;
        if(url.startsWith("https")) isHttps = true;
        URL obj = new URL(url);
        HttpURLConnection con;
        if(isHttps) {
            Utilities.forceTls12();
            con = (HttpsURLConnection) obj.openConnection();
        } else {
            con = (HttpURLConnection) obj.openConnection();
        }
        try {
            con.setRequestMethod(requestMethod);
        } catch (ProtocolException pe) {
            // HttpURLConnection rejects PATCH with a ProtocolException. On KitKat or older the
            // request is sent as PUT instead; in every other rejected case the connection keeps
            // its default method, GET.
            try {
                if (TYPE_REQUEST.PATCH.name().equals(requestMethod)
                        && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    con.setRequestMethod("PUT");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        con.setRequestProperty("User-Agent", "Mozilla/5.0");
        con.setRequestProperty("Accept-Language", "ru-RU,ru,en-US,en;q=0.5");

        // Caller headers are set after the defaults, so they can replace User-Agent or
        // Accept-Language; values are read with getString, which gives null for non-string
        // entries.
        if(headers != null){
            for(String key : headers.keySet())
                con.setRequestProperty(key, headers.getString(key));
        }
        // Connecting may take up to 10 s and each read up to 20 s before a timeout exception.
        con.setConnectTimeout(10000);
        con.setReadTimeout(20000);
        return con;
    }

    /**
     * Reads the whole reply as UTF-8 text. A 504 returns null without reading. Success and the
     * five redirect codes read the input stream; other codes read the error stream, which is null
     * when the server sent no error body, and then null is returned.
     */
    private String getResponse(HttpURLConnection con, int responseCode) throws IOException {
        if(responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT){
            return null;
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        InputStream inputStream;
        if (responseCode >= 200 && (responseCode < 300 ||
                responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                responseCode == 307 || responseCode == 308)) {
            inputStream = con.getInputStream();
        } else {
            inputStream = con.getErrorStream();
        }
        if (inputStream == null) {
            return null;
        }
        while ((length = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        return result.toString("UTF-8");
    }

    /**
     * Reads the whole reply into memory as bytes, choosing the stream by the same code ranges as
     * getResponse; unlike getResponse, a 504 is read too.
     */
    private byte[] getBinaryResponse(HttpURLConnection con, int responseCode) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        InputStream inputStream;
        if (responseCode >= 200 && (responseCode < 300 ||
                responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                responseCode == 307 || responseCode == 308)) {
            inputStream = con.getInputStream();
        } else {
            inputStream = con.getErrorStream();
        }

        while ((length = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        return result.toByteArray();
    }

    /**
     * Streams a 200 reply into the cache file in 256 KiB chunks and returns it. Any other code, or
     * any failure while creating or writing, deletes the file and returns null.
     */
    private File getTransactionBinaryDataResponse(HttpURLConnection con, int responseCode, String transactionId) {
        try {
            Logger.logDebug("PCNetwork", " ---- getTransactionBinaryDataResponse");
            // The file is named after the transaction id with a ".tbd" suffix in the app cache directory. A
            // file left by an earlier request is replaced.
            File tmFile = new File(context.getCacheDir(), transactionId + ".tbd");
            try {
                if (tmFile.exists()) {
                    Logger.logDebug("PCNetwork", "Some previous file exists, deleting: " + tmFile.delete());
                }
                // createNewFile returns false if the file still exists, so a failed delete above
                // ends the call here.
                if (!tmFile.createNewFile()) {
                    throw new  Exception("Cannot create file " + tmFile.getAbsolutePath());
                }
                if (!tmFile.setWritable(true)) {
                    throw new  Exception("Cannot write to file " + tmFile.getAbsolutePath());
                }
                int sum = 0;
                byte[] buffer = new byte[256 * 1024];
                int length;
                InputStream inputStream;
                if (responseCode == HttpURLConnection.HTTP_OK) {// success
                    inputStream = con.getInputStream();
                } else {
                    // The file already exists at this point, so a non-200 code also reaches the
                    // delete in the catch below.
                    throw new  Exception("Response code is " + responseCode + "(" + con.getResponseMessage() + "), transaction data will not be saved");
                }
                if (binaryDataCallback != null) {
                    binaryDataCallback.onProgressChanged(sum, con.getContentLength());
                }
                // Append mode has no effect on content because the file was just created empty.
                try (FileOutputStream fileOutputStream = new FileOutputStream(
                        tmFile, true)) {
                    while ((length = inputStream.read(buffer)) != -1) {
                        sum += length;
                        fileOutputStream.write(buffer, 0, length);
                        if (binaryDataCallback != null) {
                            binaryDataCallback.onProgressChanged(sum, con.getContentLength());
                        }
                    }
                } catch (Exception e) {
                    Logger.logErrorWithThrowable("PCNetwork", "Caught exception after read " + sum + " bytes", e);
                    // Rethrowing sends the error to the outer catch, which deletes the partly
                    // written file.
                    throw new Exception("Caught exception while reading response", e);
                }
                Logger.logDebug("PCNetwork", "Successfully saved " + tmFile.length() + " bytes of transaction binary data to " + tmFile.getAbsolutePath());
                return tmFile;
            } catch (Exception e) {
                Logger.logErrorWithThrowable("PCNetwork", "Cannot save transaction binary data to file", e);
                if (tmFile != null) {
                    Logger.logWarning("PCNetwork", "Error occurred while receiving transaction data but file was created ("
                            + tmFile.getAbsolutePath() + ") - deleting it: " + tmFile.delete());
                }
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCNetwork", "Cannot save transaction binary data to file", e);
        }
        return null;
    }

    /**
     * Sends one request with a string body. When both user and params are present, the body's
     * signature is added as the auth header: "PC-Authorization" at version 3 or higher,
     * "Authorization" below. An octet-stream reply is returned as bytes or as a saved file,
     * anything else as text.
     */
    private ApiResponse requestPost(@NonNull String url, @NonNull TYPE_REQUEST type,
                                     @Nullable String params, @Nullable PCUser user,
                                     @Nullable Bundle headers) throws IOException {
        HttpURLConnection con = getHttpURLConnection(url, type.name(), headers);

        if(user != null && params != null){
            String authCode =  getReqAuthCode(user, params);
            String authName = getApiVersion() >= 3 ? "PC-Authorization" : "Authorization";
            Logger.logInfo("PCNetwork", "Set Authorization header: " + authName);
            Logger.logInfo("PCNetwork", "API Version is " + getApiVersion() + ", Set Authorization header: "
                    + authName);
            con.setRequestProperty(authName, authCode);
        }

        // The Content-Type comes from the first character: a body starting with '<' is labelled
        // XML, anything else JSON.
        if (params != null && !params.isEmpty()){
            con.setRequestProperty("Content-Type", (params.charAt(0) == '<' ?
                            "application/xml" : "application/json") + "; charset=utf-8");
        }
        con.setRequestProperty("Accept-Charset", "UTF-8");

        // Caller headers were already set in getHttpURLConnection; setting them again here lets
        // them replace the Content-Type and Accept-Charset just chosen.
        if(headers != null) {
            for (String key : headers.keySet()) {
                con.setRequestProperty(key, headers.getString(key));
            }
        }

        // Nothing is written for a null or empty body, so such a request goes out without a body.
        if (params != null && !params.isEmpty()){
            // Send post request
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
            writer.write(params);
            writer.close();
            wr.flush();
            wr.close();
        }

        // If reading the code throws, the call goes on with 401, which requestJson treats as a
        // failure.
        int responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
        try {
            responseCode = con.getResponseCode();
        } catch (Exception e){
            e.printStackTrace();
        }
        Logger.logInfo("PCNetwork", "Sending 'POST' with URL : " + url);
        Logger.logInfo("PCNetwork", "Post parameters : " + params);
        Logger.logInfo("PCNetwork", "Response Code : " + responseCode);
        Logger.logInfo("PCNetwork", "Response location : " + con.getHeaderField("location"));
        String contentType = con.getHeaderField("Content-Type");
        Logger.logInfo("PCNetwork", "Response Content-Type : " + contentType);
        Logger.logInfo("PCNetwork", "Response Content-length: " + con.getHeaderField("Content-Length"));

        // This matches only an exact media type, ignoring case; a value with parameters, such as
        // "application/octet-stream; charset=x", falls through to the text branch.
        if (contentType != null && contentType.equalsIgnoreCase("application/octet-stream")) {
            final String getBinaryDataMethod = Request.RequestEnum.METHOD_GET_BINARY_DATA_V3.getRequestId();
            // A reply is saved to a file only when the user is non-null, the URL starts with the
            // user's external URL, and it ends with the last path segment of the binary-data
            // request id.
            if (user != null && url.startsWith(user.pcExternalUrl) && url.endsWith(
                    getBinaryDataMethod.substring(getBinaryDataMethod.lastIndexOf('/') + 1))) {
                Logger.logDebug("PCNetwork", "Trying to save response in file as it seems that transaction binary data was requested");
                // The transaction id is the segment just before the last one:
                // "<base>/x/T42/<last>" gives "T42".
                String transactionUrl = url.substring(0, url.lastIndexOf('/'));
                String transactionId = transactionUrl.substring(transactionUrl.lastIndexOf('/') + 1);
                Logger.logDebug("PCNetwork", "Transaction id extracted from URL: " + transactionId);
                return new ApiResponse(getTransactionBinaryDataResponse(con, responseCode, transactionId),
                        responseCode, con.getHeaderField("location"));
            }
            // Other octet-stream replies are held in memory as a byte array.
            return new ApiResponse(getBinaryResponse(con, responseCode), responseCode, con.getHeaderField("location")); //binary response
        }
        return new ApiResponse(getResponse(con, responseCode), responseCode, con.getHeaderField("location")); //normal response
    }

    /**
     * Builds a multipart/form-data body by hand, using a boundary made from the current time.
     * String values become text fields named by their key. byte[] values become a part named
     * "file" whose filename is the key, with a Content-Type guessed from that name's extension.
     * Values of any other type are skipped.
     */
    private ApiResponse requestPostMultipart(@NonNull String url,
                                              @NonNull HashMap<String, Object> params,
                                              @Nullable Bundle headers) throws Exception{
        String boundary = "---" + System.currentTimeMillis() + "---";
        HttpURLConnection con = getHttpURLConnection(url, TYPE_REQUEST.POST.name(), headers);
        con.setDoInput(true);
        con.setDoOutput(true);

        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        con.setRequestProperty("Accept-Charset", "UTF-8");

        OutputStream output = con.getOutputStream();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, "UTF-8"),
                true);

        for(String key : params.keySet()){
            Object value = params.get(key);
            if(value instanceof String){
                Logger.logDebug("PCNetwork", "Putting text with name " + key + " to form data");
                // Each text part is a boundary line, the headers, a blank line, the value and
                // CRLF.
                writer.append("--" + boundary).append("\r\n");
                writer.append("Content-Disposition: form-data; name=\"" + key + "\"").append("\r\n");
                writer.append("Content-Type: text/plain; charset=UTF-8").append("\r\n");
                writer.append("\r\n").append((String)value).append("\r\n").flush();
            } else
            if(value instanceof byte[]){
                Logger.logDebug("PCNetwork", "Putting file with name " + key + " to form data");
                writer.append("--" + boundary).append("\r\n");
                writer.append("Content-Disposition: form-data; name=file; filename=\"" + key + "\"").append("\r\n");
                writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(key)).append("\r\n");
                writer.append("Content-Transfer-Encoding: binary").append("\r\n");
                // The writer is flushed before the raw bytes go to the same stream, so headers and
                // data stay in order.
                writer.append("\r\n").flush();
                output.write((byte[])value);
                output.flush();
                writer.append("\r\n").flush();
            }
        }
        // A closing boundary with a trailing "--" ends the form.
        writer.append("--" + boundary + "--").append("\r\n").flush();

        // If reading the code throws, the call goes on with 401; the reply is read as bytes or
        // text as in requestPost, but never saved to a file.
        int responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
        try {
            responseCode = con.getResponseCode();
        } catch (Exception e){
            e.printStackTrace();
        }
        Logger.logInfo("PCNetwork", "Sending 'POST' with URL : " + url);
        Logger.logInfo("PCNetwork", "Response Code : " + responseCode);
        Logger.logInfo("PCNetwork", "Response location : " + con.getHeaderField("location"));
        String contentType = con.getHeaderField("Content-Type");
        Logger.logInfo("PCNetwork", "Response Content-Type : " + contentType);

        if (contentType != null && contentType.equalsIgnoreCase("application/octet-stream")) {
            return new ApiResponse(getBinaryResponse(con, responseCode), responseCode, con.getHeaderField("location")); //binary response
        }
        return new ApiResponse(getResponse(con, responseCode), responseCode, con.getHeaderField("location")); //normal response
    }

    /**
     * Appends the query string built from params to the URL and returns the status, body and
     * Location. If reading the code throws, 400 is used. In test mode only the query string is
     * stored and null is returned.
     */
    private ApiResponse requestGet(@NonNull String url, @Nullable Bundle params,
                                    @Nullable Bundle headers) throws IOException {
        if(inTestMode) {
            savedTestRequestParams = Utilities.buildQueryString(params, false);
            return null;
        }
        HttpURLConnection con = getHttpURLConnection(url+Utilities.buildQueryString(params, false),
                TYPE_REQUEST.GET.name(), headers);

        int responseCode = 400;
        try {
            responseCode = con.getResponseCode();
        } catch (Exception e){
            e.printStackTrace();
        }
        Logger.logInfo("PCNetwork", "Sending 'GET' request to URL : " + url);
        Logger.logInfo("PCNetwork", "Get parameters : " + Utilities.buildQueryString(params, true));
        Logger.logInfo("PCNetwork", "Response Code : " + responseCode);
        Logger.logInfo("PCNetwork", "Response location : " + con.getHeaderField("location"));
        return new ApiResponse(getResponse(con, responseCode), responseCode,
                con.getHeaderField("location"));
    }

    /**
     * Hashes the body's bytes with the user's crypto helper, signs the hash via
     * PCUsersManager.signData and returns the signature as hex. json.getBytes() uses the platform
     * charset, UTF-8 on Android, which is also the encoding requestPost writes the body in.
     */
    private String getReqAuthCode(PCUser user, String json){
        Logger.logInfo("PCNetwork", "getReqAuthCode::json = " + json);
        Logger.logInfo("PCNetwork", "getReqAuthCode::hex = " + ByteConverter.byteToHex(json.getBytes()));
        Logger.logInfo("PCNetwork", "getReqAuthCode::sha = " + ByteConverter.byteToHex(user.getCryptoHelper().generateHash(json.getBytes()).result));
        String authAnswer;
        authAnswer = ByteConverter.byteToHex(PCUsersManager.signData(user,
                user.getCryptoHelper().generateHash(json.getBytes()).result).result);
        return authAnswer;
    }

    /**
     * Entry point for typed requests. With a null context nothing happens and the callback is
     * never called. Test mode runs synchronously and discards the result. With no network,
     * PCNetError(1) is delivered on the calling thread. Otherwise a queued thread makes the call
     * and posts the result to the main looper.
     */
    public void request(@NonNull final Request request, @NonNull final TYPE_REQUEST type,
                 @NonNull final Bundle args, @Nullable DeviceInfo eventInfo,
                 @Nullable final PCUser user, @NonNull final ApiCallback callback){
        if (context == null)
            return;
        if(inTestMode) {
            request(url, request, type, args, eventInfo, user, false);
        } else if(!Utilities.isNetworkAvailable(context)){
            ResponseItem item = new ResponseItem();
            item.setResponseType(ResponseItem.ResponseEnum.RequestFail);
            item.setResult(new PCNetError(1));
            callback.response(item);
        } else {
            PCTasksManager.enqueueTask(new Thread(() -> {
                ResponseItem item = request(url, request, type, args, eventInfo, user, false);
                Logger.logInfo("PCNetwork", "response type = " + item.getResponseType());
                // Only one redirect is followed: the retry passes isRedirect true, and a second
                // Redirect result goes to the callback as it is.
                if(item.getResponseType() == ResponseItem.ResponseEnum.Redirect){
                    item = request(item.getResult().toString(), request, type, args,
                            eventInfo, user, true);
                }
                // The task entry is removed before the result is posted, so the task manager no
                // longer lists the request when the callback runs.
                PCTasksManager.removeTasksByThreadId(Thread.currentThread().getId());
                final ResponseItem result = item;
                (new Handler(context.getMainLooper())).post(() -> callback.response(result));
            }), PCTasksManager.getTagForRequest(request.getRequestType()));
        }
    }

    /**
     * Posts form data built by requestPostMultipart. With no network the failure is delivered
     * synchronously, and only when a callback is given. Otherwise the result starts as
     * PCNetError(3); any reply that arrives without an exception becomes RequestSuccess carrying
     * the response body, whatever its status code.
     */
    protected void plainPostMultipartRequest(@NonNull String url,
                                             @NonNull HashMap<String, Object> params,
                                             @Nullable Bundle headers, @Nullable PCTasksManager.TaskTag tag,
                                             @NonNull ApiCallback callback){
        if(!Utilities.isNetworkAvailable(context)){
            ResponseItem item = new ResponseItem();
            if(callback != null) {
                item.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                item.setResult(new PCNetError(1));
                callback.response(item);
            }
        } else {
            PCTasksManager.enqueueTask(new Thread(() -> {
                Logger.logDebug("PCNetwork", "plainPostMultipartRequest is running");
                ResponseItem item = new ResponseItem();
                item.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                item.setResult(new PCNetError(3));
                try {
                    ApiResponse response = requestPostMultipart(url, params, headers);
                    item.setResult(response.getResponse());
                    item.setResponseType(ResponseItem.ResponseEnum.RequestSuccess);
                } catch (Exception e) {
                    Logger.logErrorWithThrowable("PCNetwork", "plainPostMultipartRequest caught exception", e);
                } finally {
                    PCTasksManager.removeTasksByThreadId(Thread.currentThread().getId());
                    (new Handler(context.getMainLooper())).post(() -> callback.response(item));
                }
            }), tag == null ? PCTasksManager.TaskTag.UNDEFINED : tag);
        }
    }

    /**
     * Uses the request id as the URL and the tag for the request's type.
     */
    protected void plainPostMultipartRequest(@NonNull final Request request,
                                             @NonNull HashMap<String, Object> params,
                                             @Nullable Bundle headers,
                                             @NonNull ApiCallback callback){
        plainPostMultipartRequest(request.buildRequestId(), params, headers,
                PCTasksManager.getTagForRequest(request.getRequestType()), callback);
    }

    /**
     * Posts a raw body without a user, so no authorization header is added. With no network the
     * failure is delivered synchronously, and only when a callback is given. Otherwise the reply
     * is mapped on a worker thread and the result posted to the main looper.
     */
    protected void plainPostRequest(@NonNull String url, @Nullable String params, @Nullable Bundle headers,
                                    @Nullable PCTasksManager.TaskTag tag, @NonNull ApiCallback callback){
        if(!Utilities.isNetworkAvailable(context)){
            ResponseItem item = new ResponseItem();
            if(callback != null) {
                item.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                item.setResult(new PCNetError(1));
                callback.response(item);
            }
        } else {
            PCTasksManager.enqueueTask(new Thread(() -> {
                Logger.logDebug("PCNetwork", "plainPostRequest is running");
                ResponseItem item = new ResponseItem();
                item.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                item.setResult(new PCNetError(3));
                try {
                    Logger.logDebug("PCNetwork", "plainPostRequest is waiting for response from " + url);
                    ApiResponse response = requestPost(url, TYPE_REQUEST.POST, params, null, headers);
                    Logger.logDebug("PCNetwork", "plainPostRequest got response (" + (response.getResponse() == null ? 0 : response.getResponse().length()) + " bytes): " + response.getCode() + "," + response.getResponse());
                    // Status mapping: 504 gives PCNetError(2), 408 gives PCNetError(8), and a 200
                    // with a non-empty body succeeds with that body. Every other case, including
                    // an exception or the 401 used when the code cannot be read, ends as
                    // PCNetError(3).
                    if (response.getCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                        item.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                        item.setResult(new PCNetError(2));
                    } else
                    if(response.getCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT){
                        item.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                        item.setResult(new PCNetError(8));
                    } else
                    if(response.getCode() == HttpURLConnection.HTTP_OK && response.getResponse() != null && !response.getResponse().isEmpty()) {
                        item.setResult(response.getResponse());
                        item.setResponseType(ResponseItem.ResponseEnum.RequestSuccess);
                    } else {
                        item.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                        item.setResult(new PCNetError(3));
                    }
                } catch (Exception e) {
                    Logger.logErrorWithThrowable("PCNetwork", "plainPostRequest caught exception", e);
                } finally {
                    PCTasksManager.removeTasksByThreadId(Thread.currentThread().getId());
                    (new Handler(context.getMainLooper())).post(() -> {
                        callback.response(item);
                    });
                }
            }), tag == null ? PCTasksManager.TaskTag.UNDEFINED : tag);
        }
    }

    /**
     * Uses the request id as the URL and the tag for the request's type.
     */
    protected void plainPostRequest(@NonNull final Request request, @NonNull String params,
                                    @Nullable Bundle headers,
                                    @NonNull ApiCallback callback){
        plainPostRequest(request.buildRequestId(), params, headers,
                PCTasksManager.getTagForRequest(request.getRequestType()), callback);
    }

    /**
     * Sends a GET with no query parameters. As with the multipart call, any reply that arrives
     * without an exception counts as RequestSuccess with its body, including error codes and the
     * fallback 400.
     */
    protected void plainGetRequest(@NonNull String url, @Nullable Bundle headers,
                                   @Nullable PCTasksManager.TaskTag tag,
                                   @NonNull ApiCallback callback){
        if(!Utilities.isNetworkAvailable(context)){
            ResponseItem item = new ResponseItem();
            if(callback != null) {
                item.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                item.setResult(new PCNetError(1));
                callback.response(item);
            }
        } else {
            PCTasksManager.enqueueTask(new Thread(() -> {
                Logger.logDebug("PCNetwork", "plainGetRequest is running");
                ResponseItem item = new ResponseItem();
                item.setResponseType(ResponseItem.ResponseEnum.RequestFail);
                item.setResult(new PCNetError(3));
                try {
                    ApiResponse response = requestGet(url, null, headers);
                    item.setResult(response.getResponse());
                    item.setResponseType(ResponseItem.ResponseEnum.RequestSuccess);
                } catch (Exception e) {
                    Logger.logErrorWithThrowable("PCNetwork", "plainPostMultipartRequest caught exception", e);
                } finally {
                    PCTasksManager.removeTasksByThreadId(Thread.currentThread().getId());
                    (new Handler(context.getMainLooper())).post(() -> callback.response(item));
                }
            }), tag == null ? PCTasksManager.TaskTag.UNDEFINED : tag);
        }
    }

    /**
     * Uses the request id as the URL and the tag for the request's type.
     */
    protected void plainGetRequest(@NonNull final Request request,
                                   @Nullable Bundle headers,
                                   @NonNull ApiCallback callback){
        plainGetRequest(request.buildRequestId(), headers,
                PCTasksManager.getTagForRequest(request.getRequestType()), callback);
    }

    /**
     * True only when answer.result.error_code is 0: {"answer":{"result":{"error_code":0}}} gives
     * true. Invalid JSON, a missing key or any other code gives false.
     */
    protected boolean isPCSuccess(String json){
        try {
            JSONObject object = new JSONObject(json);
            return object.getJSONObject("answer").getJSONObject("result").getInt("error_code")
                    == 0;
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCNetwork", "Got exception while checking whether the answer is successful", e);
        }
        return false;
    }

    /**
     * The queued paths call it once on the main looper; a no-network failure calls it
     * synchronously on the caller's thread.
     */
    interface ApiCallback {
        void response(ResponseItem item);
    }
}
