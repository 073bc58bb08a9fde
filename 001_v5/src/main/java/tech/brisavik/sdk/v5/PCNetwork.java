/*
 * Sends the SDK's server calls over HttpURLConnection and hands results back through callbacks.
 * Most operations fill a Bundle and call request(), which wraps the work in an m task run by an
 * AsyncTask: in the background it builds the URL and JSON body, sends it with an optional
 * authorization header, follows at most one redirect and turns the reply into a ResponseItem that
 * onPostExecute gives to a ResponseCallback. The base url and the Context are the shared state
 * every request reads, and getApiVersion() steers the URL form, signing, header name and body
 * shape. User registration is a chain that runs in order: fingerprint, then public key, then push
 * or MFM token, where a null PCNetError means a step was skipped and the chain goes on. Several
 * interface operations answer at once with an error and send nothing.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback;
import tech.brisavik.sdk.v5.utils.PCListTransactionsCallback;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRestoreCallback;
import tech.brisavik.sdk.v5.utils.PCRestoreMethodsCallback;

abstract class PCNetwork implements pa {

    /**
     * HTTP verbs for request(): only GET takes the health-check and templates path, while POST and
     * PATCH go through requestJson with a JSON body. PATCH may become PUT in getHttpURLConnection.
     */
    protected enum TYPE_REQUEST {
        GET,
        POST,
        PATCH
    }

    private static final String TAG = "PCNetwork";

    /**
     * Used three ways per connection: as the connect timeout, the read timeout and the
     * InterruptThread sleep after which the connection is dropped and the status is forced to
     * HTTP_TIMEOUT_CODE.
     */
    private static final int TIMEOUT = 10000; // time outs in ms
    private static final int HTTP_TIMEOUT_CODE = 504; //pseudo code for request timeout
    /**
     * Formatted with getJsonRequestVersion() by getJsonUrl(); a version of 2 gives jsonrequest_v2.
     */
    protected static final String JSON_REQUEST = "jsonrequest_v%d";

    /**
     * Bundle key that carries user.getKeyFlags() to getJSONForRequest. It is not copied into the
     * JSON itself; at API version 2 its flags decide whether the event and device_info blocks are
     * added.
     */
    protected static final String keyFlagsToBuildRequest = "keyFlagsToBuildRequest";

    /**
     * Base server URL, read by request() inside the background task, so a later init() call
     * changes the target of requests that have not yet started running.
     */
    private String url;

    /**
     * Needed by sendRequest for the connectivity check; when it is null, requests are dropped
     * without any callback.
     */
    private Context context;

    /**
     * Receives the ResponseItem of one request. It is called on the main thread from
     * onPostExecute, or straight from sendRequest on the caller's thread when the connectivity
     * check fails.
     */
    interface ResponseCallback{
        void onResponse(ResponseItem item);
    }

    /**
     * Keeps the Context and sets the base URL through init(), the same method that can change it
     * later.
     */
    protected PCNetwork(String url, Context context) {
        this.context = context;
        init(url);
    }

    /**
     * First step of registration. doRegisterFingerprint either sends the fingerprint or reports
     * error(null) when nothing needs sending; both success and a null error move on to
     * registerPublicKey, and only a non-null error ends the chain at the caller's callback.
     */
    private void registerFingerprint(final PCUser user, final String token, final boolean mfm, final PCNetCallback callback) {
        doRegisterFingerprint(user, new PCNetCallback() {
            @Override
            public void success() {
                registerPublicKey(user,token, mfm, callback);
            }

            @Override
            public void error(PCNetError pcNetError) {
                if(pcNetError == null){
                    registerPublicKey(user,token, mfm, callback);
                }else{
                    callback.error(pcNetError);
                }
            }
        });
    }

    /**
     * Second step. When the user has no public key, an ECDSA pair is generated and, if generation
     * returns 0, uploaded with doRegisterPublicKey before the chain continues from its callback.
     * When a key already exists or generation fails, the chain continues straight away. The mfm
     * flag picks the last step: registerMFMSecurityToken when true, registerDevice otherwise.
     */
    private void registerPublicKey(final PCUser user,
                                   final String token, final boolean mfm,
                                   final PCNetCallback callback){
        boolean toRegisterKey = false;
        if(user.getPublicKey() == null){
            toRegisterKey = true;
            l.c(TAG, "    Generating keypair");
            int generateResult = user.generateKeyPair(PCUser.PCTypeGenerate.ECDSA);
            // Only a result of 0 counts as a usable key; any other value skips the upload and,
            // through the check below, goes on to the final step.
            toRegisterKey = (generateResult == 0);
            l.c(TAG, String.format("    Done with result %d",generateResult));

            if(toRegisterKey){
                l.c(TAG, "    Sending request");
                doRegisterPublicKey(user, new PCNetCallback() {
                    @Override
                    public void success() {
                        if(mfm){
                            registerMFMSecurityToken(user,token,callback);
                        }else{
                            registerDevice(user,token, callback);
                        }

                    }

                    @Override
                    public void error(PCNetError pcNetError) {
                        if(pcNetError == null){
                            if(mfm){
                                registerMFMSecurityToken(user,token,callback);
                            }else{
                                registerDevice(user,token, callback);
                            }
                        }else{
                            callback.error(pcNetError);
                        }
                    }
                });
            }
        }
        // Also reached after a failed generation, so the final step runs even though no key was
        // registered. When the upload was started this block is skipped and the callbacks above
        // continue the chain instead, so the final step runs once.
        if(!toRegisterKey){
            if(mfm){
                registerMFMSecurityToken(user,token,callback);
            }else{
                registerDevice(user,token, callback);
            }
        }
    }

    /**
     * Last step for push registration. A null error from doRegisterDevice means the token was
     * empty or already registered, so it is reported to the caller as success.
     */
    private void registerDevice(final PCUser user, final String token, final PCNetCallback callback){
        doRegisterDevice(user, token, new PCNetCallback() {
            @Override
            public void success() {
                callback.success();
            }

            @Override
            public void error(PCNetError pcNetError) {
                if(pcNetError == null){
                    callback.success();
                }else{
                    callback.error(pcNetError);
                }
            }
        });
    }

    /**
     * Last step for MFM registration; as in registerDevice, a null error means there was nothing
     * to send and is reported as success.
     */
    private void registerMFMSecurityToken(final PCUser user, final String token, final PCNetCallback callback){
        doRegisterMFMSecurityToken(user, token, new PCNetCallback() {
            @Override
            public void success() {
                callback.success();
            }

            @Override
            public void error(PCNetError pcNetError) {
                if(pcNetError == null){
                    callback.success();
                }else{
                    callback.error(pcNetError);
                }
            }
        });
    }

    /**
     * Registers the push security token. A null or empty token, or one equal to the stored token
     * ignoring case, reports error(null) with no request; after a successful reply the token is
     * saved on the user and persisted, so the next call with it is skipped.
     */
    private void doRegisterMFMSecurityToken(final PCUser user, final String token, final PCNetCallback callback){
        if(token == null || token.isEmpty()){
            callback.error(null);
            return;
        }

        if(user.getRegisteredMFMSecurityToken() != null
                && user.getRegisteredMFMSecurityToken().equalsIgnoreCase(token)){
            callback.error(null);
            return;
        }

        Bundle requestBundle = new Bundle();
        requestBundle.putString("system_id",user.getSystemId());
        requestBundle.putString("user_id",user.getUserId());
        requestBundle.putString("device_type","Android");
        requestBundle.putString("push_security_token",token);
        // The auth code is built by PCUsersManager from the user, the same token sent above and
        // the value from Sa.i.b(); getJSONForRequest copies it into auth_code.
        requestBundle.putString("auth_code",
                PCUsersManager.calculateAuthCodeForRegPushSecurityToken(user,token, Sa.i.b()));
        // Read only by getJSONForRequest at API version 2, where it decides the event and
        // device_info blocks.
        requestBundle.putInt(keyFlagsToBuildRequest,user.getKeyFlags());

        Request request = new Request(Request.RequestEnum.METHOD_REG_PUSH_SECURITY_TOKEN);
        request(request,TYPE_REQUEST.POST,requestBundle,
                DeviceInfo.c(),user,new ResponseCallback() {

                    @Override
                    public void onResponse(ResponseItem item) {
                        if(item.c() == ResponseItem.ResponceEnum.RequestFail){
                            callback.error((PCNetError) item.d());

                        }else{
                            // Saving before success means a repeat call with the same token is
                            // caught by the equality check above.
                            user.setRegisteredMFMSecurityToken(token);
                            PCUsersManager.update(user);
                            callback.success();
                        }
                    }
                });

    }

    /**
     * Uploads the user's public key as encoded by a.b, with an auth code calculated from that same
     * encoded string. On a failed reply the ECDSA pair is cleared, so the next registration
     * generates a fresh one.
     */
    private void doRegisterPublicKey(final PCUser user, final PCNetCallback callback){
        if(user.getPublicKey() == null){
            callback.error(null);
        }

        Bundle requestBundle = new Bundle();
        String pubKeyHex = a.b(user.getPublicKey());
        requestBundle.putString("public_key",pubKeyHex);
        requestBundle.putString("system_id",user.getSystemId());
        requestBundle.putString("user_id",user.getUserId());
        requestBundle.putString("auth_code",
                PCUsersManager.calculateAuthCodeForPublicKey(user,pubKeyHex,Sa.i.b()));
        requestBundle.putInt(keyFlagsToBuildRequest,user.getKeyFlags());

        Request request = new Request(Request.RequestEnum.METHOD_REGISTER_PUBLIC_KEY);
        request(request,TYPE_REQUEST.POST,requestBundle,
                DeviceInfo.c(),user,new ResponseCallback() {

                    @Override
                    public void onResponse(ResponseItem item) {
                        if(item.c() == ResponseItem.ResponceEnum.RequestFail){
                            user.clearKeyPair(PCUser.PCTypeGenerate.ECDSA);
                            // && binds tighter than ||, so this reads (HTTP code below 500 and
                            // server code not 277) or type 1. For example an HTTP 400 with server
                            // code 12 gives error(null) and registration goes on; an HTTP 400 with
                            // server code 277, or an HTTP 503, passes the error on unless its type
                            // is 1.
                            if(((PCNetError) item.d()).getHTTPCode()<500
                                    && ((PCNetError) item.d()).getServerCode() != 277
                                    || ((PCNetError) item.d()).getType()==1){
                                callback.error(null);
                            } else {
                                callback.error((PCNetError) item.d());
                            }
                        }else{
                            // After a successful upload, a user with a system id whose handle
                            // password passes j.a for the Regular system type is stored through
                            // PCUsersManager.store, with the password string built from j.c.
                            if(user.getSystemId() != null && j.a(user.getHandle_password(),PCUser.PCTypeSystem.Regular)){
                                PCUsersManager.store(user,null,new String(j.c(user.getHandle_password())));
                            }
                            callback.success();
                        }
                    }
                });

    }

    /**
     * Registers the push token as device_id. A null or empty token, or one equal to the stored
     * push token ignoring case, reports error(null), which registerDevice turns into success.
     */
    private void doRegisterDevice(final PCUser user, final String token, final PCNetCallback callback){

        if(token == null || token.isEmpty()){
            callback.error(null);
            return;
        }

        if(user.getRegisteredPushToken() != null
                && user.getRegisteredPushToken().equalsIgnoreCase(token)){
            callback.error(null);
            return;
        }

        // Below API version 3 the token gets the package name appended before it is sent; the
        // token saved on success stays the unmodified one.
        String id = modifyPushID(token);

        Bundle requestBundle = new Bundle();
        requestBundle.putString("system_id",user.getSystemId());
        requestBundle.putString("user_id",user.getUserId());
        requestBundle.putString("device_type","Android");
        requestBundle.putString("device_id",id);
        requestBundle.putInt(keyFlagsToBuildRequest,user.getKeyFlags());
        // The auth code is calculated from the modified id, the same value sent in device_id.
        requestBundle.putString("auth_code",
                PCUsersManager.calculateAuthCodeForRegistrationDevice(user,id,Sa.i.b()));

        Request request = new Request(Request.RequestEnum.METHOD_REGISTER_DEVICE);

       request(request,TYPE_REQUEST.POST,requestBundle,
                DeviceInfo.c(),user,new ResponseCallback() {

                    @Override
                    public void onResponse(ResponseItem item) {
                        if(item.c() == ResponseItem.ResponceEnum.RequestFail){
                            callback.error((PCNetError) item.d());
                        }else{
                            user.setRegisteredPushToken(token);
                            PCUsersManager.update(user);
                            callback.success();
                        }
                    }
                });
    }

    /**
     * Sends the fingerprint only for users that use one and have not yet registered it; otherwise
     * it reports error(null) and registerFingerprint goes on to the key step. Success sets both
     * fingerprint flags on the user and persists it, so later registrations skip this request.
     */
    private void doRegisterFingerprint(final PCUser user, final PCNetCallback callback){
        if(!user.isWithFingerPrint() || user.isFingerPrintSet()){
            callback.error(null);
            return;
        }

        Bundle requestBundle = new Bundle();
        requestBundle.putString("system_id",user.getSystemId());
        requestBundle.putString("user_id",user.getUserId());
        requestBundle.putString("fingerprint",PCUsersManager.getFingerPrint());
        requestBundle.putString("auth_code",
                PCUsersManager.calculateAuthCodeForFingerPrint(user,Sa.i.b()));
        requestBundle.putInt(keyFlagsToBuildRequest,user.getKeyFlags());
        Request request = new Request(Request.RequestEnum.METHOD_REGISTER_FINGERPRINT);

        request(request,TYPE_REQUEST.POST,requestBundle,
                DeviceInfo.c(),user,new ResponseCallback() {

                    @Override
                    public void onResponse(ResponseItem item) {
                        if (item.c() == ResponseItem.ResponceEnum.RequestFail) {
                            callback.error((PCNetError) item.d());
                        } else {
                            user.setWithFingerPrint(true);
                            user.setFingerPrintSet(true);
                            PCUsersManager.update(user);
                            callback.success();
                        }
                    }
                });

    }

    /**
     * Runs one request synchronously on the background thread. GET serves the health check and
     * templates: the URL is built, requestGet runs and the reply becomes a version number, a
     * template string or a failure. Other methods need a non-empty URL and go through requestJson.
     * tryingRedirect marks a retry on a location URL, which is then used as it stands.
     */
    private ResponseItem request(String url, Request request,TYPE_REQUEST method,
                                 Bundle params, DeviceInfo info, PCUser user,boolean tryingRedirect){
        ResponseItem response = new ResponseItem();

        if(method == TYPE_REQUEST.GET){
            k result = null;

            try {
                // On a redirect retry the location URL is already complete, so none of the
                // rebuilding below runs.
                if (!tryingRedirect) {
                    // From API version 3 the URL comes from Nb.a, with the JSON path plus /remote
                    // for templates; lower versions join the base and getJsonUrl() with Nb.b.
                    if (getApiVersion() >= 3) {
                        if (request.a() == Request.RequestEnum.METHOD_GET_TEMPLATES_V3) {
                            url = Nb.a(url, getJsonUrl() + "/remote", request, user);
                        } else {
                            url = Nb.a(url, request);
                        }
                    } else {
                        url = Nb.b(url, getJsonUrl());
                    }
                }
                // Any exception while connecting is printed and leaves result null, which falls
                // through as RequestFail with no error object.
                result = requestGet(url,params);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            l.c(TAG,"response result response = "+ result+", response code = "
                    + ((result == null) ? 0 : result.d())
                    + ", version = " + getApiVersion());

            // Failure is the default; only the cases below change it.
            response.a(ResponseItem.ResponceEnum.RequestFail);

            // A 405 is treated as success without setting a version value.
            if (result != null && result.d() == 405){
                response.a(ResponseItem.ResponceEnum.RequestSuccess);
            }
            else if (result != null &&  result.d() == HTTP_TIMEOUT_CODE){
                response.a(result.d());
            } else if (result != null &&  result.d() == 200) {

                // For templates the body is read through Nb.a with the answer path and
                // auth_template becomes the result. On a parse failure an error object is attached
                // only when result.a() is null; otherwise the item stays RequestFail with none.
                if (request.a() == Request.RequestEnum.METHOD_GET_TEMPLATES_V3) {
                    try {
                        JSONObject jsonResponse = Nb.a(result.c(), new String[]{"answer"});
                        l.a(TAG, "METHOD_GET_TEMPLATES_V3");
                        String templates = jsonResponse.getString("auth_template");
                        response.a(ResponseItem.ResponceEnum.RequestSuccess);
                        response.a(templates);
                    } catch (Exception e) {
                        if(result.a() == null){
                            response.a(ResponseItem.ResponceEnum.RequestFail);
                            response.a(Nb.a(request.a(), result.d(), result.c()));
                            return response;
                        }
                    }
                } else {
                    try {
                        // Any other 200 reply must be JSON with pc_api_version; if it is absent or
                        // the body is not JSON, the exception is swallowed and the item stays
                        // RequestFail.
                        int version = new JSONObject(result.c()).getInt("pc_api_version");
                        response.a(ResponseItem.ResponceEnum.RequestSuccess);
                        response.a(version);
                    }catch (Exception e) {
                    }
                }
            }
        }else{
            // info.e() is called before the URL check, so it runs even for a request that then
            // fails on an empty URL.
            info.e();

            // With no base URL set the request fails at once with PCNetError(4) and no connection
            // is opened.
            if(url == null || url.isEmpty()){
                response.a(ResponseItem.ResponceEnum.RequestFail);
                response.a(new PCNetError(4));
                return response;
            }

            response = requestJson(url,request,method,params,info,user,tryingRedirect);
        }

        return response;
    }

    /**
     * Starts a task in the background behind two checks. With no Context nothing happens and the
     * callback is never called. When Nb.a(context) is false the callback gets PCNetError(1) at
     * once, on the caller's thread.
     */
    private void sendRequest(m t, ResponseCallback callback){
        if(context == null){
            return;
        }

        if(!Nb.a(context)){
            ResponseItem response = new ResponseItem();
            if(callback!=null){
                response.a(ResponseItem.ResponceEnum.RequestFail);
                response.a(new PCNetError(1));
                callback.onResponse(response);
            }
            return;
        }

        // AsyncTask runs doInBackground off the main thread and delivers its result through
        // onPostExecute on the main thread.
        new RequestTask(t,callback).execute();
    }

    /**
     * Bridges an m task to a ResponseCallback: the task runs in the background and the
     * ResponseItem read from it afterwards is delivered on the main thread.
     */
    private class RequestTask extends AsyncTask<Void, Void, ResponseItem> {

        private m task;
        private ResponseCallback callback;

        public RequestTask(m t, ResponseCallback callback) {
            super();
            task=t;
            this.callback = callback;
        }

        /**
         * run() does all network work synchronously, and a() is read only after it returns.
         */
        @Override
        protected ResponseItem doInBackground(Void... unused) {
            task.run();
            return task.a();
        }

        @Override
        protected void onPostExecute(ResponseItem response) {
            // A null callback is allowed; the result is then discarded.
            if(callback!=null){
                callback.onResponse(response);
            }
        }
    }

    /**
     * Opens a connection with the shared headers and timeouts. For https URLs Nb.a() is called
     * before the connection is opened. setRequestMethod throws ProtocolException for a method it
     * does not accept, such as PATCH; on KitKat or older a PATCH then falls back to PUT, and
     * otherwise the method stays at the connection's default, GET.
     */
    protected static HttpURLConnection getHttpURLConnection (String url, String method) throws IOException {
        HttpURLConnection con;
        // The prefix test is case-sensitive, so only a lowercase https URL takes this branch.
        if (url.startsWith("https")) {
            Nb.a();
            con = (HttpsURLConnection) new URL(url).openConnection();
        } else {
            con = (HttpURLConnection) new URL(url).openConnection();
        }

        try {
            con.setRequestMethod(method);
        }
        catch (ProtocolException e) {
            try {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && TYPE_REQUEST.PATCH.name().equals(method)) {
                    con.setRequestMethod("PUT");
                }
            }
            catch (Exception e2) {
                l.b(TAG, "There is no way to set correct http method");
            }
        }

        // These headers go on every connection, GET and POST alike.
        con.setRequestProperty("User-Agent", "Mozilla/5.0");
        con.setRequestProperty("Accept-Language", "ru-RU,ru,en-US,en;q=0.5");

        con.setConnectTimeout(TIMEOUT);
        con.setReadTimeout(TIMEOUT);

        return con;
    }

    /**
     * Watchdog for one connection, started on its own thread: it sleeps TIMEOUT ms, then
     * disconnects the connection and sets the timeout flag. The caller reads isTimeout() after
     * getResponseCode returns and, when it is set, replaces the status with HTTP_TIMEOUT_CODE.
     */
    public class InterruptThread implements Runnable {

        Thread parent;
        URLConnection con;

        private boolean timeout = false;

        public boolean isTimeout() {

            return timeout;
        }

        public InterruptThread(Thread parent, URLConnection con) {
            this.parent = parent;
            this.con = con;
        }

        @Override
        public void run() {
            // An interrupt only ends the sleep early; the connection is still dropped and the flag
            // still set.
            try {
                Thread.sleep(TIMEOUT);
            } catch (InterruptedException e) {
            }
            if (con != null) {
                HttpURLConnection httpCon = (HttpURLConnection) con;
                httpCon.disconnect();
            }

            timeout = true;
        }
    }

    /**
     * Reads the whole body as UTF-8 text. The timeout code returns null without touching the
     * streams. Codes 200 to 299 and the redirects 301, 302, 303, 307 and 308 read the normal
     * stream; others such as 304, 404 or 500 read the error stream, and a null stream gives null.
     */
    private String getResponse(HttpURLConnection conn, int responseCode) throws IOException {
        if (responseCode == HTTP_TIMEOUT_CODE) {
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The body is read in 4096-byte chunks until -1, so all of it is held in memory.
        byte[] buffer = new byte[4096];
        InputStream is = null;

        if (responseCode >= 200 && (responseCode < 300 || (responseCode == 301 || responseCode == 302
                || responseCode == 303 || responseCode == 307 || responseCode == 308))) {
            is = conn.getInputStream();
        } else {
            is = conn.getErrorStream();
        }


        int length = 0;

        if (is == null) {
            return null;
        }
        while ((length = is.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, length);
        }
        return byteArrayOutputStream.toString("UTF-8");
    }

    /**
     * Same stream choice as getResponse but returns raw bytes; requestPost uses it for
     * application/octet-stream replies.
     */
    private byte[] getBinaryResponse(HttpURLConnection conn, int responseCode) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        InputStream is = null;

        if (responseCode >= 200 && (responseCode < 300 || (responseCode == 301 || responseCode == 302
                || responseCode == 303 || responseCode == 307 || responseCode == 308))) {
            is = conn.getInputStream();
        } else {
            is = conn.getErrorStream();
        }


        int length = 0;

        while ((length = is.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, length);
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * GET on doUrl with the text from Nb.a(params, false) appended; the log line uses Nb.a(params,
     * true) instead.
     */
    private k requestGet(String doUrl, Bundle params) throws IOException {

        HttpURLConnection con = (HttpURLConnection) getHttpURLConnection(doUrl + Nb.a(params, false),TYPE_REQUEST.GET.name());

        // Stays 400 when getResponseCode throws, for example after the watchdog has disconnected;
        // the timeout check below then turns that case into 504.
        int responseCode = 400;

        InterruptThread ti = new InterruptThread(Thread.currentThread(), con);
        new Thread(ti).start();

        try {
            responseCode = con.getResponseCode();
        }
        catch (Exception e) {
        }

        // The flag wins over any code read, so a reply that took longer than TIMEOUT is reported
        // as 504 even if a code was received.
        if (ti.isTimeout()) {
            responseCode = HTTP_TIMEOUT_CODE;
        }

        l.c(TAG, "Sending 'GET' request to URL : " + doUrl);
        l.c(TAG, "Get parameters : " + Nb.a(params,true));
        l.c(TAG, "Response Code : " + responseCode);
        l.c(TAG, "Response location : " + con.getHeaderField("location"));

        // The location header is kept for callers; the GET branch of request() does not follow it.
        return new k(getResponse(con, responseCode), responseCode, con.getHeaderField("location"));
    }

    /**
     * The authorization value comes from PCUsersManager.calculateAuthorization applied to Cb.a of
     * the JSON bytes, so the body written in requestPost must be this same string.
     */
    private String getReqAuthCode(PCUser user, String json) {
        l.c("NetworkProvider", "getReqAuthCode::json = " + json);
        l.c("NetworkProvider", "getReqAuthCode::hex = " + a.b(json.getBytes()));
        l.c("NetworkProvider", "getReqAuthCode::sha = " + a.b(Cb.a(json.getBytes())));

        String authCode = PCUsersManager.calculateAuthorization(user,Cb.a(json.getBytes()));

        return authCode;
    }

    /**
     * Below API version 3 a package suffix is appended; for example token abc in package
     * com.example.app becomes abc####com.example.app. From version 3 the token is returned
     * unchanged.
     */
    private String modifyPushID(final String ID) {
        String resID = ID;
        if (getApiVersion() < 3) {
            resID += getPackageNameForPush();
        }
        return resID;
    }

    /**
     * Reads the package name through PCSDK's Context, not this object's context field.
     */
    private String getPackageNameForPush() {
        return "####" + PCSDK.getInstance().getContext().getPackageName();
    }

    /**
     * Only stores the base URL; an empty or null value makes every non-GET request() call fail
     * with PCNetError(4).
     */
    public void init(String url) {
        this.url = url;
    }

    /**
     * Starts the registration chain that ends in push device registration.
     */
    @Override
    public void registerUser(PCUser user, String token, final PCNetCallback callback) {
        registerFingerprint(user,token, false, callback);
    }

    /**
     * Sends nothing and reports PCNetError(7) at once.
     */
    @Override
    public void registerAutoSignPublicKey(final PCUser user, final PCNetCallback callback) {
        callback.error(new PCNetError(7));
    }

    /**
     * Same chain as registerUser, ending in the MFM security token step instead.
     */
    @Override
    public void registerUserMFM(final PCUser user,final String token, final PCNetCallback callback) {
        registerFingerprint(user,token, true, callback);
    }

    /**
     * Confirms a transaction. confirm_code, signature and session_id go into the bundle only when
     * non-null. A RequestFail item passes its PCNetError on; any other outcome counts as success.
     */
    @Override
    public void confirmTransaction(PCUser user, String transactionId, PCConfirmation confirmation, String pin,
                                   final PCNetCallback callback) {

        Bundle requestBundle = new Bundle();
        requestBundle.putString("transaction_id",transactionId);

        if(confirmation.getConfirmCode() != null){
            requestBundle.putString("confirm_code",confirmation.getConfirmCode());
        }
        if(confirmation.getSignature() != null){
            requestBundle.putString("signature",confirmation.getSignature());
        }
        if(pin != null){
            requestBundle.putString("session_id",pin);
        }
        requestBundle.putInt(keyFlagsToBuildRequest,user.getKeyFlags());

        Request request = new Request(Request.RequestEnum.METHOD_CONFIRM_TRANSACTION);
        request(request,TYPE_REQUEST.POST,requestBundle,
                DeviceInfo.c(),user,new ResponseCallback() {
                    @Override
                    public void onResponse(ResponseItem item) {
                        if(item.c() == ResponseItem.ResponceEnum.RequestFail)
                            callback.error((PCNetError) item.d());
                        else
                            callback.success();
                    }
                });

    }

    /**
     * Sends nothing and reports PCNetError(7) at once.
     */
    @Override
    public void confirmTransaction(PCUser user, String s, PCConfirmation pcConfirmation, PCExtendedAuth pcExtendedAuth, String s1, PCNetCallback pcNetCallback) {
        pcNetCallback.error(new PCNetError(7));
    }

    @Override
    public void autoconfirm(final PCUser user, String currency, String amount, String checkSum, final PCNetCallback callback) {
        callback.error(new PCNetError(7));
    }

    /**
     * Declines a transaction with the reason and code from the PCDeclination; the reply is mapped
     * to success or error as in confirmTransaction.
     */
    @Override
    public void declineTransaction(PCUser user, String transactionId, PCDeclination declination,
                                   final PCNetCallback callback) {
        Bundle requestBundle = new Bundle();
        requestBundle.putString("transaction_id",transactionId);
        requestBundle.putString("decline_reason",declination.getDeclineReason());
        requestBundle.putString("decline_code",declination.getDeclineCode());
        requestBundle.putInt(keyFlagsToBuildRequest,user.getKeyFlags());

        Request request = new Request(Request.RequestEnum.METHOD_DECLINE_TRANSACTION);
        request(request,TYPE_REQUEST.POST,requestBundle,
                DeviceInfo.c(),user,new ResponseCallback() {
                    @Override
                    public void onResponse(ResponseItem item) {
                        if(item.c() == ResponseItem.ResponceEnum.RequestFail)
                            callback.error((PCNetError) item.d());
                        else
                            callback.success();
                    }
                });
    }

    /**
     * Asks for transactions in three statuses. The same comma-separated status string feeds the
     * auth code here and is split into a JSON array by getJSONForRequest.
     */
    @Override
    public void getTransactionList(PCUser user, final PCListTransactionsCallback callback) {

        Bundle requestBundle = new Bundle();
        String status = "initialized,pushSent,dataSent";
        requestBundle.putString("user_id",user.getUserId());
        requestBundle.putString("transaction_status",status);
        requestBundle.putString("auth_code",
                PCUsersManager.calculateAuthCodeForGetTransactions(user,status,Sa.i.b()));
        requestBundle.putInt(keyFlagsToBuildRequest,user.getKeyFlags());
        Request request = new Request(Request.RequestEnum.METHOD_GET_TRANSACTIONS);
        request(request,TYPE_REQUEST.POST,requestBundle,
                DeviceInfo.c(),user,new ResponseCallback() {
                    @Override
                    public void onResponse(ResponseItem item) {
                        if(item.c() == ResponseItem.ResponceEnum.RequestFail)
                            callback.error((PCNetError) item.d());
                        else{
                            // The array comes from requestJson and is empty, not null, when the
                            // server listed none.
                            callback.success((String[])item.d());
                        }

                    }
                });
    }

    @Override
    public void getAutoSignTransactionList(PCUser user, PCListTransactionsCallback callback) {
        callback.error(new PCNetError(7));
    }

    /**
     * Fetches one transaction; requestJson parses the body with
     * PCTransactionsManager.importTransaction before it reaches this callback.
     */
    @Override
    public void getTransactionData(PCUser user, final String transactionId, final PCGetTransactionCallback callback) {
        Bundle requestBundle = new Bundle();
        requestBundle.putString("transaction_id",transactionId);
        requestBundle.putString("auth_code",
                PCUsersManager.calculateAuthCodeForGetTransactionData(user,transactionId,Sa.i.b()));
        requestBundle.putInt(keyFlagsToBuildRequest,user.getKeyFlags());

        Request request = new Request(Request.RequestEnum.METHOD_GET_TRANSACTION_DATA);
        request(request,TYPE_REQUEST.POST,requestBundle,
                DeviceInfo.c(),user,new ResponseCallback() {
                    @Override
                    public void onResponse(ResponseItem item) {
                        if(item.c() == ResponseItem.ResponceEnum.RequestFail)
                            callback.error((PCNetError) item.d());
                        else{
                            PCTransaction transaction = (PCTransaction) item.d();
                            // The id from this call is set on the parsed transaction before it is
                            // delivered.
                            transaction.setTransactionId(transactionId);
                            callback.success(transaction);
                        }
                    }
                });
    }

    /**
     * Reports PCError(15) with a null second argument and sends nothing.
     */
    @Override
    public void getTransactionBinaryData(PCUser user, PCTransaction transaction, PCGetTransactionBinaryDataCallback callback) {
        callback.error(new PCError(15), null);
    }

    /**
     * Asks for a login transaction id via plainPostRequest, with a bare JSON body and no
     * authorization header. A request failure gives PCError(7) with the PCNetError; a reply
     * without a usable transactionId gives PCError(29); a failure while building the JSON gives
     * PCError(7) with null.
     */
    @Override
    public void requestLoginTransactionId(final PCLogin login, PCUser user, final PCLogin.a callback) {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("sessionId",login.getSessionId());
            jsonRequest.put("userId",user.getUserId());

            Request request = new Request(Request.RequestEnum.METHOD_LOQ_GET_TRANSACTION_ID);

            // The URL is built by Nb.a from login.getLoqUrl() and the request, not from the base
            // url field.
            plainPostRequest(Nb.a(login.getLoqUrl(),request), jsonRequest.toString(), new ResponseCallback() {
                @Override
                public void onResponse(ResponseItem item) {
                    if(item.c() == ResponseItem.ResponceEnum.RequestFail){
                            callback.error(new PCError(7), (PCNetError) item.d());
                    }else{
                        try {
                            JSONObject jsonResponse = new JSONObject((String) item.d());
                            String transactionId = jsonResponse.getString("transactionId");
                            // The literal text null, in any case, counts as no id; an absent key
                            // throws from getString and lands in the same catch.
                            if(transactionId != null && !transactionId.isEmpty() && !transactionId.equalsIgnoreCase("null")){
                                l.a(TAG,"Get transaction for login with id: " + transactionId);
                                callback.a(transactionId);
                            }else{
                                l.b(TAG,"Request successful, but no transaction id returned");
                                // Throwing here routes the empty-id case into the catch below, so
                                // it shares the PCError(29) report.
                                throw new Exception();
                            }
                        } catch (Exception e) {
                            callback.error(new PCError(29),null);
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            callback.error(new PCError(7), null);
        }
    }


    /**
     * Reports a security event. Only PasswordIncorrect and ActivationCodeIncorrect send a request,
     * both with user_id, system_id and key flags; three other events report PCNetError(7) at once.
     */
    @Override
    public void sendEvent(final PCUser user, PCEvent event, final PCNetCallback callback) {
        Bundle requestBundle = new Bundle();
        requestBundle.putString("user_id",user.getUserId());
        requestBundle.putString("system_id",user.getSystemId());
        requestBundle.putInt(keyFlagsToBuildRequest,user.getKeyFlags());

        switch (event.c()){
            case PasswordIncorrect:
                Request request = new Request(Request.RequestEnum.METHOD_INVALID_PASSWORD);
                request(request,TYPE_REQUEST.POST,requestBundle,
                        DeviceInfo.c(),user,new ResponseCallback() {
                            @Override
                            public void onResponse(ResponseItem item) {
                                if(item.c() == ResponseItem.ResponceEnum.RequestFail)
                                    callback.error((PCNetError) item.d());
                                else
                                    callback.success();
                            }
                        });
                break;
            case KeyDeleted:
                callback.error(new PCNetError(7));
                break;
            case RootDetected:
                callback.error(new PCNetError(7));
                break;
            case HighRiskAppsDetected:
                callback.error(new PCNetError(7));
                break;
            case ActivationCodeIncorrect:
                Request request_code = new Request(Request.RequestEnum.METHOD_ACTIVATION_CODE_INCORRECT);
                request(request_code,TYPE_REQUEST.POST,requestBundle,
                        DeviceInfo.c(),user,new ResponseCallback() {
                            @Override
                            public void onResponse(ResponseItem item) {
                                if(item.c() == ResponseItem.ResponceEnum.RequestFail)
                                    callback.error((PCNetError) item.d());
                                else
                                    callback.success();
                            }
                        });
                break;
            // Any other event value ends here and the callback is never called.
            default:break;
        }

    }

    @Override
    public void renewChallenge(final PCUser user, final N.c callback) {
        callback.error(new PCNetError(7));
    }

    @Override
    public void renewResponse(final PCUser user,final String autoInitSessionId, final String responseSessionId, final String response,
                              final N.d callback) {
        callback.error(new PCNetError(7));
    }

    @Override
    public void registerExtAuthTemplate(final PCUser user,final PCExtendedAuth extendedAuth,final PCNetCallback callback) {
        callback.error(new PCNetError(7));
    }

    @Override
    public void getUserRestoreMethods(PCUser user, final PCRestoreMethodsCallback callback) {
        callback.error(new PCNetError(7));
    }

    @Override
    public void restoreUser(PCUser user,final PCExtendedAuth extendedAuth, final PCRestoreCallback callback) {
        callback.error(new PCNetError(7));
    }

    @Override
    public void getScoringSettings(PCUser user, final PCAutoSigner.a callback) {
        callback.error(new PCNetError(7));
    }

    /**
     * Probes the server with a GET health check, using no user and an empty bundle. Success passes
     * the int that request() stored for a 200 reply to callback.a; failure gives PCNetError(1)
     * only for the timeout code and error(null) otherwise.
     */
    @Override
    public void detectAPIVersion(final N.b callback) {
        Request request = new Request(Request.RequestEnum.METHOD_HEALTH_CHECK);
        request(request, TYPE_REQUEST.GET, new Bundle(),DeviceInfo.c(),null, new ResponseCallback() {
            @Override
            public void onResponse(ResponseItem item) {
                if(item.c() == ResponseItem.ResponceEnum.RequestFail){
                    PCNetError pcNetError = null;
                    if(item.a() == HTTP_TIMEOUT_CODE){
                        pcNetError = new PCNetError(1);
                    }
                    callback.error(pcNetError);
                } else{
                    callback.a(item.a());
                }
            }
        });
    }

    /**
     * Queues one request: in the background it calls the private request() with the current base
     * url, and when that returns a Redirect it calls it once more with the location and
     * tryingRedirect true. A second redirect is not followed. The final item is handed on with
     * a(response).
     */
    protected void request(final Request request, final TYPE_REQUEST method,
                           final Bundle params, final DeviceInfo info,final PCUser user,
                           final ResponseCallback callback){
        sendRequest(new m() {

            @Override
            public void run() {

                ResponseItem response;
                response = request(url, request, method, params, info, user, false);

                l.c(TAG, "response type = " + response.c());

                if (response.c() == ResponseItem.ResponceEnum.Redirect) {
                    response = request(response.d().toString(), request, method, params, info, user, true);
                }

                a(response);
            }
        },callback);
    }

    String getJsonUrl() {
        return String.format(JSON_REQUEST, getJsonRequestVersion());
    }

    /**
     * Sends a JSON request and maps the reply. A 404 fails at once. Codes 200 to 299 are parsed by
     * request type; 301, 302, 303, 307 and 308 become a Redirect carrying the location, or a
     * failure when there is none. Every other code, or no reply at all, fails with an error from
     * Nb.a.
     */
    protected ResponseItem requestJson(String url, Request request,TYPE_REQUEST method,
                                       Bundle params, DeviceInfo info,PCUser user,boolean redirect){
        ResponseItem response = new ResponseItem();

        k result = null;

        Nb.a(params);
        l.c(TAG, "request = " + request);

        try {
            // A redirect target is used as given; only a first attempt has getJsonUrl() joined to
            // the base.
            if (!redirect) {
                url = Nb.b(url, getJsonUrl());
            }
            String json = getJSONForRequest(request,params,info);
            if (getApiVersion() < 2) {
                //If request v1 then don't sign it
                user = null;
            }
            // With a null user, requestPost adds no authorization header.
            result = requestPost(url, method, json, user, getApiVersion());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        l.c(TAG,"response result response = "+ result+", response code = "
                + ((result == null) ? 0 : result.d())
                + ", version = " + getApiVersion());

        // 404 is handled before the general failure branch and passes no body to Nb.a.
        if (result != null && result.d() == 404) {
            response.a(ResponseItem.ResponceEnum.RequestFail);
            response.a(Nb.a(request.a(),result.d(), null));
            return response;
        } else if (result != null && result.d() >= 200 && (result.d() < 300 ||
                (result.d() == 301 || result.d() == 301 || result.d() == 302 ||
                        result.d() == 303 || result.d() == 307 || result.d() == 308))) {

            boolean needRedirect = false;

            if (result.d() == 301 || result.d() == 302 || result.d() == 303 || result.d() == 307 || result.d() == 308) {
                needRedirect = true;
                l.c(TAG,"response json redirect");

                // A redirect with a non-empty location returns at once; request() then retries
                // there with tryingRedirect true.
                if (result.b() != null && !result.b().isEmpty()) {
                    response.a(ResponseItem.ResponceEnum.Redirect);
                    response.a(result.b());
                    return response;
                }
            }

            // Reached only for a redirect without a location; the body, if any, goes to Nb.a for
            // the error.
            if (needRedirect) {
                String error = null;
                if (result != null) {
                    error = result.c();
                }
                response.a(ResponseItem.ResponceEnum.RequestFail);
                response.a(Nb.a(request.a(),result.d(), error));
                return response;
            }

            String jsonResult = result.c();

            l.c(TAG, "response json result = " + jsonResult);

            response.a(ResponseItem.ResponceEnum.RequestSuccess);

            String[] transactions = null;
            PCTransaction transaction = null;

            // Only two request types are parsed; any other success carries just the RequestSuccess
            // status.
            switch (request.a()) {
                case METHOD_GET_TRANSACTION_DATA:
                    transaction = PCTransactionsManager.importTransaction(jsonResult);
                    // A body that importTransaction cannot turn into a transaction overrides the
                    // success set above.
                    if(transaction == null){
                        l.b(TAG,"Parse transaction data failed");
                        response.a(ResponseItem.ResponceEnum.RequestFail);
                        response.a(Nb.a(request.a(),result.d(),result.c()));
                        return response;
                    }
                    response.a(transaction);
                    break;
                case METHOD_GET_TRANSACTIONS:
                    try {
                        if (jsonResult != null && !jsonResult.isEmpty()) {
                            JSONObject jsonResponse;
                            jsonResponse = Nb.a(jsonResult, new String[]{"answer"});
                            l.a(TAG, "METHOD_GET_TRANSACTIONS");
                            // The list is read from the answer object via Nb.a; an absent or null
                            // transaction_list, an empty body or a parse error all end with an
                            // empty array.
                            if (jsonResponse.has("transaction_list") && !jsonResponse.isNull("transaction_list")) {
                                JSONArray jsonArray = jsonResponse.getJSONArray("transaction_list");
                                transactions = new String[jsonArray.length()];
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String transactionID = jsonArray.getString(i);
                                    transactions[i] = transactionID;
                                    l.a(TAG, transactionID);
                                }
                            }
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    if (transactions == null) {
                        transactions = new String[0];
                    }

                    response.a(transactions);
                    break;

                default:break;
            }
        } else {
            // No reply at all is reported with code 404, together with whatever body there was.
            String error = null;
            if (result != null) {
                error = result.c();
            }

            l.c(TAG,"response result fail = "+ error );
            response.a(ResponseItem.ResponceEnum.RequestFail);
            response.a(Nb.a(request.a(),((result==null)?404:result.d()), error));

            return response;
        }

        return response;
    }

    /**
     * Builds the request envelope: $schema and request_version from getApiVersion(), request_type
     * from the request and a request object holding only the known keys present in the Bundle.
     * Bundle keys not listed below are left out of the JSON. Any exception is printed and the
     * partly built object is still used. The final text passes through Nb.a.
     */
    protected String getJSONForRequest(Request request, Bundle params, DeviceInfo info){

        JSONObject jsonRequest = new JSONObject();

        try {
            // At API version 2 this gives pc-request-schema-v2.json and request_version 2.
            jsonRequest.put("$schema", "pc-request-schema-v" + getApiVersion() + ".json");
            jsonRequest.put("request_version", getApiVersion());

            jsonRequest.put("request_type", Request.RequestEnum.getRequestIdForJSON(request.b()));

            JSONObject jsonParams = new JSONObject();

            if (params.containsKey("system_id")) {
                jsonParams.put("system_id", params.getString("system_id"));
            }
            if (params.containsKey("user_id")) {
                jsonParams.put("user_id", params.getString("user_id"));
            }
            if (params.containsKey("fingerprint")) {
                jsonParams.put("fingerprint", params.getString("fingerprint"));
            }
            if (params.containsKey("device_type")) {
                jsonParams.put("device_type", params.getString("device_type"));
            }
            if (params.containsKey("app_id")) {
                jsonParams.put("app_id", params.getString("app_id"));
            }
            if (params.containsKey("device_id")) {
                jsonParams.put("device_id", params.getString("device_id"));
            }
            if (params.containsKey("push_security_token")) {
                jsonParams.put("push_security_token", params.getString("push_security_token"));
            }
            if (params.containsKey("public_key")) {
                jsonParams.put("public_key", params.getString("public_key"));
            }
            // Split on commas into an array; initialized,pushSent,dataSent becomes three entries.
            if (params.containsKey("transaction_status")) {
                String transactionStatus = params.getString("transaction_status");
                String[] transactionStatuses = transactionStatus.split(",");
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < transactionStatuses.length; i++) {
                    jsonArray.put(transactionStatuses[i]);
                }
                jsonParams.put("transaction_status",jsonArray);
            }
            if (params.containsKey("auth_code")) {
                jsonParams.put("auth_code", params.getString("auth_code"));
            }
            if (params.containsKey("transaction_id")) {
                jsonParams.put("transaction_id", params.getString("transaction_id"));
            }
            if (params.containsKey("confirm_code")) {
                jsonParams.put("confirm_code", params.getString("confirm_code"));
            }
            if (params.containsKey("signature")) {
                jsonParams.put("signature", params.getString("signature"));
            }
            if (params.containsKey("decline_code")) {
                jsonParams.put("decline_code", params.getString("decline_code"));
            }
            if (params.containsKey("decline_reason")) {
                jsonParams.put("decline_reason",params.getString("decline_reason"));
            }

            // Only at API version 2: when Mb.d accepts the key flags, an event object from
            // info.b(2) is added, plus device_info from info.a(keyFlags) when Mb.c also accepts
            // them. getInt gives 0 when the key is absent.
            if (getApiVersion() == 2) {
                int keyFlags = params.getInt(keyFlagsToBuildRequest);

                if(Mb.d(keyFlags)){
                    JSONObject jsonEvent = info.b(2);

                    if(Mb.c(keyFlags)){
                        jsonParams.put("device_info", info.a(keyFlags));
                    }

                    jsonParams.put("event", jsonEvent);
                }
            }

            jsonRequest.put("request",jsonParams);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        String json = Nb.a(jsonRequest.toString());
        return json;
    }

    /**
     * Opens the connection, signs and writes the body, then reads the status and body. Errors
     * while opening or writing escape as IOException; an error from getResponseCode is swallowed
     * and leaves the default 401.
     */
    protected k requestPost(String doUrl, TYPE_REQUEST method, String json, PCUser user, int apiVersion) throws IOException{

        HttpURLConnection con;
        con = getHttpURLConnection(doUrl,method.name());

        if (user != null) {
            String reqAuthCode = getReqAuthCode(user, json);

            String authorizationHeader;
            // The header name depends on the version passed in: PC-Authorization from 3 up,
            // Authorization below.
            if (apiVersion >= 3) {
                authorizationHeader = "PC-Authorization";
            } else {
                authorizationHeader = "Authorization";
            }
            l.c(TAG, "Set Authorization header: " + authorizationHeader);
            l.c(TAG, "API Version is " + apiVersion + ", Set Authorization header: " + authorizationHeader);

            con.setRequestProperty(authorizationHeader, reqAuthCode);
        }

        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        con.setRequestProperty("Accept-Charset","UTF-8");

        int responseCode = 401;

        // The watchdog starts before the body is written, so the ten-second limit covers writing
        // as well as waiting for the status.
        InterruptThread ti = new InterruptThread(Thread.currentThread(), con);
        new Thread(ti).start();

        // Send post request
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());

        // The body is encoded as UTF-8, matching the Content-Type header set above.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr,"UTF-8"));
        writer.write(json);
        writer.close();

        wr.flush();
        wr.close();

        try {
            responseCode = con.getResponseCode();
        }
        catch (Exception e) {
        }

        if (ti.isTimeout()) {
            responseCode = HTTP_TIMEOUT_CODE;
        }

        l.c(TAG, "Sending 'POST' with json request to URL : " + doUrl);
        l.c(TAG, "Post parameters : " + json);
        l.c(TAG, "Response Code : " + responseCode);
        l.c(TAG, "Response location : " + con.getHeaderField("location"));

        String contentType = con.getHeaderField("Content-Type");

        l.c(TAG, "Response Content-Type : " + contentType);
        // The match ignores only case, so application/octet-stream followed by a parameter such as
        // a charset is read as text.
        if(contentType != null && contentType.equalsIgnoreCase("application/octet-stream")){
            return new k(getBinaryResponse(con,responseCode),responseCode, con.getHeaderField("location"));
        }
        return new k(getResponse(con, responseCode), responseCode, con.getHeaderField("location"));
    }

    /**
     * POSTs raw JSON to a full URL with no signing and API version 0, outside the base url. The
     * item starts as a failure with PCNetError(3), so an exception leaves that failure in place,
     * and finally always hands the item over.
     */
    public void plainPostRequest(final String url, final String json, final ResponseCallback callback){
        sendRequest(new m() {
            @Override
            public void run() {
                ResponseItem response = new ResponseItem();
                response.a(ResponseItem.ResponceEnum.RequestFail);
                response.a(new PCNetError(3));
                try {
                    l.a(TAG,"plainPostRequest is running");
                    l.a(TAG,"plainPostRequest is waiting for response");
                    k result = requestPost(url,TYPE_REQUEST.POST,json,null,0);
                    l.a(TAG,"plainPostRequest got response: " + (result != null ? result.d() + "," + result.c():"null"));
                    if (result == null) {
                        response.a(ResponseItem.ResponceEnum.RequestFail);
                        response.a(new PCNetError(3));
                    } else if (result.d() == HTTP_TIMEOUT_CODE) {
                        response.a(ResponseItem.ResponceEnum.RequestFail);
                        response.a(new PCNetError(2));
                    } else if (result.d() == 408) {
                        response.a(ResponseItem.ResponceEnum.RequestFail);
                        response.a(new PCNetError(8));
                    } else if (result.d() == 200 && result.c() != null && !result.c().isEmpty()) {
                        response.a(result.c());
                        response.a(ResponseItem.ResponceEnum.RequestSuccess);
                    } else {
                        response.a(ResponseItem.ResponceEnum.RequestFail);
                        response.a(new PCNetError(3));
                    }
                }catch (Exception e){
                    l.b(TAG,"plainPostRequest caught exception " + e);
                }finally {
                    a(response);
                }
            }
        },callback);
    }
}
