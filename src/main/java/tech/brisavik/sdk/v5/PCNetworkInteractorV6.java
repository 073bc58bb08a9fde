/*
 * Builds the version 6 activation and credential requests and sends each as a POST through the
 * inherited request method, with a response callback that maps cancelled, failed and successful
 * results onto the caller's callback. Activation, credential setup and credential check follow one
 * pattern. Each decodes the Base64 user.credentialsSalt, hashes the code or password with it
 * through the user's crypto helper, and binds the result to a single reading of
 * SdkHelper.totpClock. It then sends Base64 values together with that timestamp. A crypto step
 * that reports an error ends the method with that error before any request is made, and an
 * exception becomes PCError(7). The salt lookup and transaction status calls carry no hashed
 * values and post every callback through PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.nio.charset.StandardCharsets;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCCredentialsCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetTransactionStatusCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Protocol version 6: overrides activation, credential setup and check, salt lookup and
 * transaction status with the _V6 endpoints. Every other request comes from PCNetworkInteractorV5.
 */
class PCNetworkInteractorV6 extends PCNetworkInteractorV5 {

    /**
     * Log tag for the catch blocks in this class and for the getTransactionStatus failure log.
     */
    private static final String TAG = "PCNetworkInteractorV6";

    /**
     * Passes host and context unchanged to PCNetworkInteractorV5; this class adds no fields of its
     * own.
     */
    PCNetworkInteractorV6(String host, Context context) {
        super(host, context);
    }

    /**
     * PCNetworkInteractorV7 overrides this to 7 but keeps the JSON request version below.
     */
    @Override
    public int getApiVersion() {
        return 6;
    }

    /**
     * JSON request version 3, inherited unchanged by PCNetworkInteractorV7.
     */
    @Override
    public int getJsonRequestVersion() {
        return 3;
    }

    @Override
    public void activate(PCUser user, String code, PCCredentialsCallback callback) {
        // Sends activation = H(H(code || salt) || timestamp) with that same timestamp, so the
        // activation code itself is never put in the params. Any exception, such as a salt that is
        // not valid Base64 or a null code, lands in the catch below and is reported as PCError(7)
        // instead of being thrown.
        Bundle params = new Bundle();
        try {
            // The UTF-8 code bytes come first and the decoded salt bytes follow, so the hash input
            // is code || salt in that order.
            byte[] codeWithSalt = Utilities.concatBytes(code.getBytes(StandardCharsets.UTF_8), ByteConverter.base64ToByte(user.credentialsSalt));

            // An error from this first hash is forwarded as it is, not replaced by PCError(7).
            CryptoHelper.CryptographyOperationResult hashResult = user.getCryptoHelper().generateHash(codeWithSalt);
            if (hashResult.error != null) {
                PCSDK.runCallback(() -> callback.error(hashResult.error));
                return;
            }

            // Read once: the value hashed below and the value sent as "timestamp" must be
            // identical, or the two would not correspond.
            long timestamp = SdkHelper.totpClock.currentTimeMillis();

            // The timestamp bytes are appended after the first digest, giving digest || timestamp
            // as input to the second hash.
            byte[] digestLongBytes = Utilities.concatBytes(hashResult.result, ByteConverter.longToBytes(Long.valueOf(timestamp)));

            // The second hash yields the activation value itself.
            CryptoHelper.CryptographyOperationResult activateResult = user.getCryptoHelper().generateHash(digestLongBytes);

            if (activateResult.error != null) {
                PCSDK.runCallback(() -> callback.error(activateResult.error));
                return;
            }
            params.putString("activation", ByteConverter.byteToBase64String(activateResult.result));
            params.putLong("timestamp", timestamp);
            // is_delayed forwards the user's pendingRenewal flag as a plain boolean beside the
            // hashed value.
            params.putBoolean("is_delayed", user.pendingRenewal);

            // The device info argument is null here, where every other request in this class
            // passes PCSDK.getInstance().deviceInfo.
            request(new Request(Request.RequestEnum.METHOD_KEY_ACTIVATE_V6),
                    PCNetworkInteractor.TYPE_REQUEST.POST,
                    params,
                    null,
                    user,
                    new NetworkClient.ResponseCallback() {
                        @Override
                        public void onResponse(ResponseItem response) {
                            // Any response that is neither cancelled nor failed counts as success,
                            // and its result is cast to the session GUID string.
                            if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                                PCSDK.runCallback(callback::onTaskCancelled);
                            } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                                // Only cancellation is posted through PCSDK.runCallback; this
                                // error call and the success call below run directly inside
                                // onResponse.
                                callback.error((PCAbstractError) response.getResult());
                            } else {
                                String sessionGuid = (String) response.getResult();
                                callback.success(sessionGuid);
                            }
                        }
                        @Override
                        public void onTaskCreated(PCTask task) {
                            // The task is handed on directly, not posted through PCSDK.runCallback
                            // as in getCredentialsSalt.
                            callback.onTaskCreated(task);
                        }
                    }
            );
        } catch (Exception e) {
            // The throwable goes only to the log; the caller sees just the generic PCError(7).
            Logger.logErrorWithThrowable(TAG, "Failed to perform online activation", e);
            PCSDK.runCallback(() ->
                    callback.error(new PCError(7))
            );
        }
    }

    @Override
    public void getCredentialsSalt(PCUser user, PCCredentialsCallback callback) {
        // Empty POST; the salt comes back as a String through callback.success. Every callback
        // here is posted through PCSDK.runCallback.
        Bundle params = new Bundle();

        // Device info is attached, as for the credential set and check requests, and the Request
        // carries no extra argument.
        request(new Request(Request.RequestEnum.METHOD_KEY_CREDENTIALS_GET_SALT_V6),
                PCNetworkInteractor.TYPE_REQUEST.POST,
                params,
                PCSDK.getInstance().deviceInfo,
                user,
                new NetworkClient.ResponseCallback() {
                    @Override
                    public void onResponse(ResponseItem response) {
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                            // The failure is passed on unchanged, unlike getTransactionStatus,
                            // which narrows failures to PCNetError.
                            PCSDK.runCallback(() ->
                                    callback.error((PCAbstractError) response.getResult())
                            );
                        } else {
                            // The String result goes straight to success; this method does not
                            // store it on the user.
                            PCSDK.runCallback(() ->
                                    callback.success((String) response.getResult())
                            );
                        }
                    }
                    @Override
                    public void onTaskCreated(PCTask task) {
                        // Task creation is also posted here, while activate and the credential set
                        // and check methods call onTaskCreated directly.
                        PCSDK.runCallback(() ->
                                callback.onTaskCreated(task)
                        );
                    }
                }
        );
    }

    @Override
    public void setCredentials(PCUser user, String password, PCCredentialsCallback callback) {
        // Sends check_value = H(password || salt), the timestamp, and confirm_code, a confirmation
        // code over check_value || timestamp. The stored HMAC key must unwrap first: key cipher
        // decryption, then a KEK derived from the credentials handle and user id, then decryptKey.
        // A failure at any step returns before any request is sent.
        Bundle params = new Bundle();
        try {
            // A malformed Base64 salt or a null password throws at this point or the next line and
            // ends in the catch as PCError(7).
            byte[] salt = ByteConverter.base64ToByte(user.credentialsSalt);
            byte[] origPassword = password.getBytes(StandardCharsets.UTF_8);

            // check_value = H(password || salt), the same value checkCredentials computes before
            // hashing it again with a timestamp.
            CryptoHelper.CryptographyOperationResult checkValueResult = user.getCryptoHelper().generateHash(Utilities.concatBytes(origPassword, salt));

            if (checkValueResult.error != null) {
                PCSDK.runCallback(() -> callback.error(checkValueResult.error));
                return;
            }

            byte[] checkValueBytes = checkValueResult.result;

            // A single clock read feeds both the confirmation code input and the timestamp param.
            long timestamp = SdkHelper.totpClock.currentTimeMillis();

            // Here check value || timestamp is not hashed; it is kept as the input for the
            // confirmation code below, unlike checkCredentials.
            byte[] authValueBytes = Utilities.concatBytes(checkValueBytes, ByteConverter.longToBytes(Long.valueOf(timestamp)));

            byte[] encryptedHmacKey = user.getEncryptedHmacKey();
            // The HMAC key is stored wrapped, and this removes the key cipher layer, leaving bytes
            // that still need decryptKey with the KEK.
            byte[] hmacKey = user.getKeyCipher().unwrap(encryptedHmacKey);
            // The key cipher signals failure by returning null, not through an error field.
            if (hmacKey == null) {
                // PCError(16) is reported only for the unwrap failure, separate from the crypto
                // helper's own error objects.
                PCSDK.runCallback(() -> callback.error(new PCError(16)));
                return;
            }

            // The KEK comes from the key bytes stored under user.credentialsHandle and the user id
            // bytes; userId.getBytes() uses the platform default charset, while the password is
            // encoded as UTF-8.
            CryptoHelper.KEKGenerationResult kekResult = user.getCryptoHelper().generateKEKFromPassword(KeyHandleStore.getKeyBytes(user.credentialsHandle), user.userId.getBytes());
            if (kekResult.error != null) {
                PCSDK.runCallback(() -> callback.error(kekResult.error));
                return;
            }
            // This decryption must succeed before a confirmation code is generated, and an error
            // here returns before any request.
            CryptoHelper.CryptographyOperationResult decryptedHmacKeyResult = user.decryptKey(kekResult.key, hmacKey, 1);

            if (decryptedHmacKeyResult.error != null) {
                PCSDK.runCallback(() -> callback.error(decryptedHmacKeyResult.error));
                return;
            }

            // The confirmation code covers the check value plus the timestamp, so both of its
            // inputs are also sent in the params below.
            CryptoHelper.CryptographyOperationResult encodedAuthValueResult = user.generateConfirmationCode(1, new PCPlainDataProvider(authValueBytes));
            if (encodedAuthValueResult.error != null) {
                Logger.logError(TAG, "Generated HMAC is null");
                PCSDK.runCallback(() -> callback.error(encodedAuthValueResult.error));
                return;
            }

            byte[] encodedAuthValueBytes = encodedAuthValueResult.result;

            // check_value and confirm_code are sent as Base64 strings and the timestamp as a long,
            // the same value that went into authValueBytes.
            params.putLong("timestamp", timestamp);
            params.putString("check_value", ByteConverter.byteToBase64String(checkValueBytes));
            params.putString("confirm_code", ByteConverter.byteToBase64String(encodedAuthValueBytes));

            // Unlike checkCredentials, this request sends the check value itself rather than a
            // timestamped hash of it.
            request(new Request(Request.RequestEnum.METHOD_KEY_CREDENTIALS_SET_V6),
                    PCNetworkInteractor.TYPE_REQUEST.POST,
                    params,
                    PCSDK.getInstance().deviceInfo,
                    user,
                    new NetworkClient.ResponseCallback() {
                        @Override
                        public void onResponse(ResponseItem response) {
                            if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                                PCSDK.runCallback(callback::onTaskCancelled);
                            } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                                // As in activate, error and success are called directly from
                                // onResponse; only cancellation is posted.
                                callback.error((PCAbstractError) response.getResult());
                            } else {
                                callback.success((String) response.getResult());
                            }
                        }

                        @Override
                        public void onTaskCreated(PCTask task) {
                            callback.onTaskCreated(task);
                        }
                    }
            );
        } catch (Exception e) {
            // Exceptions from decoding, hashing, unwrapping or the request call all end here as
            // PCError(7).
            Logger.logErrorWithThrowable(TAG, "Failed to perform online credentials setup", e);
            PCSDK.runCallback(() ->
                    callback.error(new PCError(7))
            );
        }
    }

    @Override
    public void checkCredentials(PCUser user, String password, PCCredentialsCallback callback) {
        // Sends auth_value = H(H(password || salt) || timestamp) plus the timestamp. Unlike
        // setCredentials, the check value itself is not sent and no stored key is unwrapped.
        Bundle params = new Bundle();
        try {
            // The salt decoding and check-value hash match setCredentials, so both methods must
            // keep the password-then-salt order.
            byte[] salt = ByteConverter.base64ToByte(user.credentialsSalt);
            byte[] origPassword = password.getBytes(StandardCharsets.UTF_8);

            CryptoHelper.CryptographyOperationResult checkValueResult = user.getCryptoHelper().generateHash(Utilities.concatBytes(origPassword, salt));

            if (checkValueResult.error != null) {
                PCSDK.runCallback(() -> callback.error(checkValueResult.error));
                return;
            }

            byte[] checkValueBytes = checkValueResult.result;

            // One clock read; the hashed timestamp bytes and the timestamp param must be the same
            // value.
            long timestamp = SdkHelper.totpClock.currentTimeMillis();

            byte[] timestampBytes = ByteConverter.longToBytes(timestamp);

            // For example, check value C and timestamp T give auth_value = H(C || bytes(T)), and
            // only T is sent alongside it.
            CryptoHelper.CryptographyOperationResult authValueResult = user.getCryptoHelper().generateHash(Utilities.concatBytes(checkValueBytes, timestampBytes));

            if (authValueResult.error != null) {
                PCSDK.runCallback(() -> callback.error(authValueResult.error));
                return;
            }
            byte[] authValueBytes = authValueResult.result;

            params.putLong("timestamp", timestamp);
            params.putString("auth_value", ByteConverter.byteToBase64String(authValueBytes));

            request(new Request(Request.RequestEnum.METHOD_KEY_CREDENTIALS_AUTH_V6),
                    PCNetworkInteractor.TYPE_REQUEST.POST,
                    params,
                    PCSDK.getInstance().deviceInfo,
                    user,
                    new NetworkClient.ResponseCallback() {
                        @Override
                        public void onResponse(ResponseItem response) {
                            if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                                PCSDK.runCallback(callback::onTaskCancelled);
                            } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                                // Error and success run directly inside onResponse; only
                                // cancellation goes through PCSDK.runCallback.
                                callback.error((PCAbstractError) response.getResult());
                            } else {
                                callback.success((String) response.getResult());
                            }
                        }

                        @Override
                        public void onTaskCreated(PCTask task) {
                            callback.onTaskCreated(task);
                        }
                    }
            );
        } catch (Exception e) {
            // As in the other credential methods, the cause stays in the log and the callback
            // receives PCError(7).
            Logger.logErrorWithThrowable(TAG, "Failed to perform online credentials check", e);
            PCSDK.runCallback(() ->
                    callback.error(new PCError(7))
            );
        }
    }

    @Override
    public void getTransactionStatus(PCUser user, String transactionId, PCGetTransactionStatusCallback callback) {
        Bundle params = new Bundle();

        // The transaction id goes into the Request, not into params, which stay empty.
        request(new Request(Request.RequestEnum.METHOD_GET_TRANSACTION_STATUS_V6, transactionId),
                PCNetworkInteractor.TYPE_REQUEST.POST,
                params,
                PCSDK.getInstance().deviceInfo,
                user,
                new NetworkClient.ResponseCallback() {
                    @Override
                    public void onResponse(ResponseItem response) {
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                            // Network errors pass through unchanged. Any other PCAbstractError is
                            // logged and reported as PCNetError(3), so the callback only ever
                            // receives network errors.
                            if (response.getResult() instanceof PCNetError) {
                                PCSDK.runCallback(() -> {
                                    callback.error((PCNetError) response.getResult());
                                });
                            } else if (response.getResult() instanceof PCAbstractError) {
                                Logger.logError(TAG, "Network request was not performed: " + ((PCAbstractError) response.getResult()).getMessage());
                                PCSDK.runCallback(() -> {
                                    callback.error(new PCNetError(3));
                                });
                            }
                        } else {
                            // The result is a Pair of two strings, handed to success as separate
                            // arguments. The cast is unchecked.
                            Pair<String, String> result = (Pair<String, String>) response.getResult();
                            // result.first and result.second are read when the posted runnable
                            // runs, not when onResponse returns.
                            PCSDK.runCallback(() ->
                                    callback.success(result.first, result.second)
                            );
                        }
                    }

                    @Override
                    public void onTaskCreated(PCTask task) {
                        // Task creation is posted through PCSDK.runCallback, like every other
                        // callback in this method.
                        PCSDK.runCallback(() ->
                                callback.onTaskCreated(task)
                        );
                    }
                }
        );
    }
}
