/*
 * Static helpers for the SDK's networking and storage code. They include lenient JSON readers that
 * return defaults instead of throwing, digit-only number parsing, and URL and query-string
 * builders. Others map server error bodies to PCNetError, install a process-wide TLS 1.2 default,
 * check connectivity, and read, write or join byte arrays. Many methods catch their own exceptions
 * and return a fallback value, so callers must check results rather than rely on exceptions. The
 * three URL builders normalise the server address in the same way before appending anything.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tech.brisavik.sdk.v5.utils.PCNetError;

abstract class Utilities {
    /**
     * Integer division truncates, so 1999 ms gives 1 second.
     */
    static long toSeconds(long timeMs) {
        return timeMs / 1000;
    }

    /**
     * Returns null when the key is absent, JSON null, or the literal text "null" in any letter
     * case.
     */
    static String getStringOrNull(JSONObject jObj, String paramName) {
        String str = null;
        try {
            if (jObj.has(paramName))
                if (!jObj.isNull(paramName))
                    str = jObj.getString(paramName);
            if (str != null && str.equalsIgnoreCase("null"))
                str = null;
        }
        catch (Exception ignored) {}
        return str;
    }

    /**
     * Absent, null or unconvertible values all give 0, so a real 0 cannot be told from a missing
     * one. getIntOrMinusOne uses -1 as its default instead.
     */
    static int getIntOrZero(JSONObject jObj, String paramName) {
        int paramValue = 0;
        try {
            if (jObj.has(paramName))
                if (!jObj.isNull(paramName))
                    paramValue = jObj.getInt(paramName);
        }
        catch (Exception ignored) {}
        return paramValue;
    }

    /**
     * Absent, null or unconvertible values give false.
     */
    static boolean getBooleanOrFalse(JSONObject jObj, String paramName) {
        boolean paramValue = false;
        try {
            if (jObj.has(paramName))
                if (!jObj.isNull(paramName))
                    paramValue = jObj.getBoolean(paramName);
        }
        catch (Exception ignored) {}
        return paramValue;
    }

    static int getIntOrMinusOne(JSONObject jObj, String paramName) {
        int paramValue = -1;
        try {
            if (jObj.has(paramName))
                if (!jObj.isNull(paramName))
                    paramValue = jObj.getInt(paramName);
        }
        catch (Exception ignored) {}
        return paramValue;
    }

    static boolean parseBoolean(String str) { return Boolean.parseBoolean(str); }

    /**
     * Drops every non-digit, then restores a negative sign only from a leading '-'. For example,
     * "-12a3" gives -123 and "a-5" gives 5. Null input, no digits or a value beyond int range
     * gives -1.
     */
    static int parseIntDigits(String str) {
        int result = -1;
        try {
            String dataClean = str.replaceAll("[\\D]", "");
            result = Integer.parseInt(dataClean);
        } catch (Exception ignored) {}

        if (str != null && str.length() > 0 && str.charAt(0) == '-' && result > 0)
            result *= -1;

        return result;
    }

    /**
     * Same digit-only parse for long, but the sign is always dropped, so "-5" gives 5. Any failure
     * gives -1.
     */
    static long parseLongDigits(String str) {
        long result = -1;
        try {
            String dataClean = str.replaceAll("[\\D]", "");
            result = Long.parseLong(dataClean);
        } catch (Exception ignored) {}

        return result;
    }

    /**
     * Combined needs a non-empty file and non-empty text, and Binary a non-empty file alone.
     * Everything else is Text, including when neither is given.
     */
    static PCTransaction.TransactionDataType getTransactionDataType(final File binData, final String textData) {
        PCTransaction.TransactionDataType type = PCTransaction.TransactionDataType.Text;
        if (binData != null && binData.length() != 0 && textData != null && !textData.isEmpty())
            type = PCTransaction.TransactionDataType.Combined;
        else if (binData != null && binData.length() != 0)
            type = PCTransaction.TransactionDataType.Binary;

        return type;
    }

    /**
     * Same rule, with a non-empty logo URL standing for the binary part.
     */
    static PCTransaction.TransactionDataType getTransactionDataType(final String logoUrl, final String textData) {
        PCTransaction.TransactionDataType type = PCTransaction.TransactionDataType.Text;
        if (logoUrl != null && !logoUrl.isEmpty() && textData != null && !textData.isEmpty())
            type = PCTransaction.TransactionDataType.Combined;
        else if (logoUrl != null && !logoUrl.isEmpty())
            type = PCTransaction.TransactionDataType.Binary;

        return type;
    }

    /**
     * Walks the keys in order, stepping into each one that is present and non-null. Missing or
     * null levels are skipped and the walk continues from the current object, so the result can be
     * shallower than asked for. A level whose value is not an object throws JSONException.
     */
    static JSONObject getNestedJson(String jsonStr, String... levels) throws JSONException {
        JSONObject jObj = new JSONObject(jsonStr);

        for (String str : levels) {
            if (jObj.has(str)) {
                if (!jObj.isNull(str))
                    jObj = jObj.getJSONObject(str);
            }
        }

        return jObj;
    }

    static XmlPullParser createXmlParser(String data) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        xpp.setInput(new StringReader(data));

        return xpp;
    }

    static void logBundleParams(Bundle params) {
        try {
            for (String s : params.keySet())
                Logger.logInfo("NetworkProvider", "loggingParams name = " + s + ", value =" + params.get(s));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Status 500 and above, or a missing body, maps to a generic error with code -1 and the
     * message of PCNetError(2). Otherwise the error is read from answer.result, preferring
     * error_message over error_description.
     */
    static PCNetError parseErrorResponse(
            Request.RequestEnum reqEnum,
            int statusCode,
            String errResponse) {
        PCNetError netError;

        if (statusCode >= 500 || errResponse == null)
            netError = new PCNetError(statusCode, -1, new PCNetError(2).getMessage());
        else {
            JSONObject jAnswerResult = null;
            String errorMsg = "";
            String errCodeStr = "";

            try {
                // Because getNestedJson skips missing levels, the error fields are also found at
                // the top level of the body.
                jAnswerResult = getNestedJson(errResponse, "answer", "result");

                if (jAnswerResult.has("error_message"))
                    errorMsg = jAnswerResult.getString("error_message");
                else errorMsg = jAnswerResult.getString("error_description");

                errCodeStr = jAnswerResult.getString("error_code");
                Logger.logDebug("Network", "parseJsonError: error code = " + errCodeStr + "; response = " + errorMsg);
            } catch (Exception ignored) {}

            // A failure while reading leaves the values read so far, and an empty code string
            // becomes -1 here.
            int errCode = parseIntDigits(errCodeStr);

            // A 400 with code 247 from one of the three registration requests becomes the fixed
            // PCNetError(6) instead of the server's message.
            if ((reqEnum == Request.RequestEnum.METHOD_REGISTER_FINGERPRINT ||
                    reqEnum == Request.RequestEnum.METHOD_REGISTER ||
                    reqEnum == Request.RequestEnum.METHOD_REGISTER_AUTOSIGN_PUBLIC_KEY) &&
                    statusCode == 400 &&
                    errCode == 247)
                netError = new PCNetError(6);
            else netError = new PCNetError(statusCode, errCode, errorMsg);
        }
        return netError;
    }

    /**
     * Encodes with the platform default charset and decodes the bytes as UTF-8. A null input is
     * returned as null through the catch.
     */
    static String reencodeUtf8(String str) {
        String result;
        try {
            result = new String(str.getBytes(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            result = str;
        }
        return result;
    }

    // build only valid url. If request is null - return url like http://someurl:port/,
    // otherwise http://someurl:port/ followed by the request id
    static String buildUrl(String serverUrl, Request request) {
        String requestSubPath = serverUrl;

        if (!serverUrl.startsWith("http"))
            requestSubPath = "http://" + requestSubPath;
        if (!requestSubPath.endsWith("/"))
            requestSubPath = requestSubPath + "/";

        // Null means the normalised address was rejected by URL or URI parsing.
        if (!isValidUrl(requestSubPath))
            return null;

        if (request == null)
            return requestSubPath;

        return requestSubPath + request.buildRequestId();
    }

    /*
     * {serverUrl}/{version}/{systemId}/users/{userId}/{requestId},
     * the last part is left out when the request id is empty
     * */
    static String buildUserUrl(String serverUrl, String version, Request request, PCUser user) {
        String requestUrl = serverUrl;

        if (!serverUrl.startsWith("http"))
            requestUrl = "http://" + requestUrl;
        if (!requestUrl.endsWith("/"))
            requestUrl = requestUrl + "/";

        if (!isValidUrl(requestUrl))
            return null;

        if (request == null)
            return requestUrl;

        // After the same normalisation, the path adds the version, system id and user id. user
        // must be non-null whenever request is.
        String requestId = request.buildRequestId();

        requestUrl = requestUrl +
                version +
                "/" +
                user.getSystemId() +
                "/users/" +
                user.getUserId() +
                (requestId == null || requestId.isEmpty() ? "" : ("/" + requestId));

        return requestUrl;
    }

    static String buildUrlWithPath(String serverUrl, String requestUrl) {
        String requestSubPath = serverUrl;

        if (!serverUrl.startsWith("http"))
            requestSubPath = "http://" + requestSubPath;
        if (!requestSubPath.endsWith("/"))
            requestSubPath = requestSubPath + "/";

        if (!isValidUrl(requestSubPath))
            return null;

        if (requestUrl == null)
            return requestSubPath;

        return requestSubPath + requestUrl;
    }

    /**
     * Requires java.net.URL to accept the string and the URI conversion to succeed. The second
     * step rejects characters, such as spaces, that URL alone lets through.
     */
    static boolean isValidUrl(String url) {
        try {
            URL obj = new URL(url);
            obj.toURI();
        } catch (MalformedURLException | URISyntaxException e) {
            return false;
        }
        return true;
    }

    /**
     * Replaces the process-wide default SSLContext with a TLSv1.2 context that has the platform's
     * default trust and no client keys. It also sets that context's factory as the default for
     * later HttpsURLConnection instances. A failure is only printed, and the previous defaults
     * stay in place.
     */
    static void forceTls12() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            sslContext.init(new KeyManager[0], trustManagers, new SecureRandom());
            SSLContext.setDefault(sslContext);

            HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory(sslContext));

            Logger.logInfo("Network", "TLSv1.2 forced");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins params as key=value pairs separated by &. For GET, values are URL-encoded and the
     * string gets a leading ?, while POST values stay raw with no ?. Example: a="x y" gives
     * "?a=x+y" for GET and "a=x y" for POST. Any exception while building returns an empty string.
     */
    static String buildQueryString(Bundle params, boolean isPost) {
        String queryStr = "";

        try {
            String keys[] = new String[params.size()];
            int i = 0;
            for (String key : params.keySet())
                if (key != null)
                    keys[i++] = key;

            for (int j = 0; j < keys.length; j++) {
                queryStr = queryStr + keys[j] + "=";
                if (isPost)
                    queryStr = queryStr + params.getString(keys[j]);
                else queryStr = queryStr + URLEncoder.encode(params.getString(keys[j]), "UTF-8");
                queryStr = queryStr + "&";
            }

            // Removes the trailing & left by the loop.
            if (!queryStr.equalsIgnoreCase(""))
                queryStr = queryStr.substring(0, queryStr.length() - 1);
        } catch (Exception ignored) {
            return "";
        }

        if (!queryStr.isEmpty() && !isPost)
            queryStr = "?" + queryStr;

        return queryStr;
    }

    /**
     * Returns true for an active network that is connected or connecting, and false when there is
     * no such network. It also returns true if the lookup itself throws, so callers proceed as if
     * online.
     */
    static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null)
                if (activeNetwork.isConnectedOrConnecting())
                    return true;

            return false;
        } catch (Exception ignored) {}

        return true;
    }

    static byte[] readFileBytes(final File file) {
        // The buffer is sized from file.length() before reading. On an IOException the error is
        // logged and the buffer is still returned, zero-filled where nothing was read.
        byte[] bytes = new byte[(int) file.length()];
        try {
            FileInputStream fis = new FileInputStream(file);
            fis.read(bytes);
            fis.close();
        } catch (IOException e) {
            Logger.logErrorWithThrowable("Utilities", "Cannot read data from file to byte array", e);
        }
        return bytes;
    }

    /**
     * Copies the stream in 4096-byte chunks until end of stream, and returns the bytes read so far
     * if an IOException occurs. The stream is not closed here.
     */
    static byte[] readStreamBytes(final java.io.InputStream stream) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            Logger.logErrorWithThrowable("Utilities", "Cannot read data from stream to byte array", e);
        }
        return out.toByteArray();
    }

    /**
     * Overwrites the file, since append is false. It returns false only when opening or writing
     * fails; a failure to close is logged but still reports success.
     */
    static boolean writeFileBytes(File file, byte[] data) {
        FileOutputStream fos = null;
        boolean success = true;

        try {
            fos = new FileOutputStream(file, false);
            fos.write(data);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("Utilities", "Failed to write content to file", e);
            success = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                    Logger.logErrorWithThrowable("Utilities", "Failed to close file stream", e2);
                }
            }
        }

        return success;
    }

    /**
     * Null and empty arrays count as empty. When one side is empty, the other array itself is
     * returned rather than a copy, and only two non-empty inputs produce a new combined array.
     */
    static byte[] concatBytes(byte[] array1, byte[] array2) {
        if ((array1 == null || array1.length == 0) &&
                (array2 == null || array2.length == 0))
            return new byte[0];
        else if (array1 == null || array1.length == 0)
            return array2;
        else if (array2 == null || array2.length == 0)
            return array1;
        else {
            byte[] array3 = new byte[array1.length + array2.length];

            System.arraycopy(array1, 0, array3, 0, array1.length);
            System.arraycopy(array2, 0, array3, array1.length, array2.length);

            return array3;
        }
    }
}
