/*
 * Sends a user's key operations to the server at API version 6: activation, fetching a credentials
 * salt, setting and checking credentials, and querying a transaction status. Methods that carry a
 * secret first hash it with the user's base64-decoded salt, bind the result to a corrected
 * timestamp, and post the base64 values with that timestamp through the inherited request method.
 * Each response is dispatched by type into cancellation, failure carrying an error, or success
 * carrying the server's data. A failed local crypto step reports its error and returns before any
 * request is built, and any exception in activate, setCredentials or checkCredentials becomes
 * PCError(7).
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

class NetworkInteractorV6 extends NetworkInteractor {
    NetworkInteractorV6(String serverPath, Context context) {
        super(serverPath, context);
    }

    @Override
    public int getApiVersion() {
        return 6;
    }

    @Override
    public int getJsonRequestVersion() {
        return 3;
    }

    @Override
    public void activate(PCUser user, String activationCode, PCCredentialsCallback callback) {
        final Bundle bundle = new Bundle();

        // Everything up to issuing the request is inside the try. An exception from decoding the
        // salt, hashing or building the request is therefore reported as PCError(7) on the
        // callback thread rather than thrown to the caller.
        try {
            // Hash the activation code together with the user's salt
            byte[] perToConfData = JsonHelper.concat(
                    activationCode.getBytes(StandardCharsets.UTF_8),
                    ByteConverter.base64ToByte(user.salt));

            // The first hash covers the activation code's UTF-8 bytes followed by the decoded
            // salt, so the same code gives a different digest for each salt.
            final CryptoHelper.CryptographyOperationResult hashPerToConfResult =
                    user.getCryptoHelper().generateHash(perToConfData);
            // A hashing error is delivered on the callback thread and ends the method, so no
            // request is sent.
            if (hashPerToConfResult.error != null) {
                PCSDK.runOnCallbackThread(() -> callback.error(hashPerToConfResult.error));
                return;
            }

            // Read once and used both inside the second hash and as the "timestamp" field, so the
            // value sent matches the value hashed; reading the clock twice could make them differ.
            final long timestamp = FingerprintConfig.timeCorrection.getCorrectedTimeMillis();

            // Appends the timestamp's bytes from longToByte to the first digest, so the second
            // hash depends on both the code and the time.
            final byte[] deviceIdAndTime = JsonHelper
                    .concat(hashPerToConfResult.result, ByteConverter.longToByte(timestamp));

            final CryptoHelper.CryptographyOperationResult hashDeviceIdAndTimeResult =
                    user.getCryptoHelper().generateHash(deviceIdAndTime);
            if (hashDeviceIdAndTimeResult.error != null) {
                PCSDK.runOnCallbackThread(() -> callback.error(hashDeviceIdAndTimeResult.error));
                return;
            }

            // Only the base64 second digest goes into the bundle; the activation code itself is
            // not added.
            bundle.putString("activation", ByteConverter.byteToBase64String(hashDeviceIdAndTimeResult.result));
            bundle.putLong("timestamp", timestamp);
            bundle.putBoolean("is_delayed", user.isDelayed);


            final Request request = new Request(Request.RequestEnum.METHOD_KEY_ACTIVATE_V6);
            // Unlike the other operations here, null is passed where they pass PCSDK's deviceInfo.
            request(request, TYPE_REQUEST.POST, bundle, null, user, new NetworkCallbacks.RequestCallback() {
                // onTaskCreated, success and error are called on whichever thread runs these
                // callbacks; only cancellation is posted through runOnCallbackThread.
                @Override
                public void onTaskCreated(PCTask task) {
                    callback.onTaskCreated(task);
                }

                @Override
                public void onResponse(ResponseItem responseItem) {
                    if (responseItem.getType() == ResponseItem.ResponseEnum.TaskCancelled) {
                        PCSDK.runOnCallbackThread(callback::onTaskCancelled);
                    } else if (responseItem.getType() == ResponseItem.ResponseEnum.RequestFail) {
                        // A RequestFail response carries a PCAbstractError as its data. A success
                        // carries a String, which is handed to success unchanged.
                        PCAbstractError error = (PCAbstractError) responseItem.getData();
                        callback.error(error);
                    } else {
                        String deviceInfo = (String) responseItem.getData();
                        callback.success(deviceInfo);
                    }
                }
            });
        } catch (Exception e) {
            Logger.error("PCNetworkInteractorV6", "Failed to perform online activation", e);
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(7)));
        }
    }

    @Override
    public void getCredentialsSalt(PCUser user, PCCredentialsCallback callback) {
        // No fields are added to the bundle; the request type, device info and user are passed
        // alongside it.
        final Bundle bundle = new Bundle();
        final Request request =
                new Request(Request.RequestEnum.METHOD_KEY_CREDENTIALS_GET_SALT_V6);

        request(request, TYPE_REQUEST.POST, bundle,
                PCSDK.getInstance().deviceInfo, user, new NetworkCallbacks.RequestCallback() {
            // Every callback of this operation, including task creation, is posted through
            // runOnCallbackThread.
            @Override
            public void onTaskCreated(final PCTask task) {
                PCSDK.runOnCallbackThread(() -> callback.onTaskCreated(task));
            }

            @Override
            public void onResponse(ResponseItem responseItem) {
                if (responseItem.getType() == ResponseItem.ResponseEnum.TaskCancelled) {
                    PCSDK.runOnCallbackThread(callback::onTaskCancelled);
                } else if (responseItem.getType() == ResponseItem.ResponseEnum.RequestFail) {
                    final PCAbstractError error = (PCAbstractError) responseItem.getData();

                    PCSDK.runOnCallbackThread(() -> callback.error(error));
                } else {
                    // On success the response data is a String, which is passed to success as the
                    // salt.
                    final String salt = (String) responseItem.getData();

                    PCSDK.runOnCallbackThread(() ->  callback.success(salt));
                }
            }
        });
    }

    @Override
    public void setCredentials(PCUser user, String credentials,
                               PCCredentialsCallback callback) {
        final Bundle bundle = new Bundle();

        try {
            // The user's salt is decoded from base64 and appended after the credentials' UTF-8
            // bytes before hashing.
            byte[] key = ByteConverter.base64ToByte(user.salt);
            final byte[] credBytes = credentials.getBytes(StandardCharsets.UTF_8);

            final CryptoHelper.CryptographyOperationResult hashCredentialsResult =
                    user.getCryptoHelper().generateHash(JsonHelper.concat(credBytes, key));

            if (hashCredentialsResult.error != null) {
                PCSDK.runOnCallbackThread(() -> callback.error(hashCredentialsResult.error));
                return;
            }

            // One timestamp read feeds both the HMAC input and the "timestamp" field, so the two
            // match.
            final long timestamp = FingerprintConfig.timeCorrection.getCorrectedTimeMillis();

            // The digest plus timestamp is not hashed again here, as it is in checkCredentials;
            // instead it is signed by HMAC below.
            final byte[] certificateValue = JsonHelper.concat(
                    hashCredentialsResult.result,
                    ByteConverter.longToByte(timestamp));

            // The value stored under the user's storage key must exist; without it the method
            // reports PCError(16) and sends nothing.
            final byte[] sign = user.getSecureStorage().read(user.getStorageKey());
            if (sign == null) {
                PCSDK.runOnCallbackThread(() -> callback.error(new PCError(16)));
                return;
            }

            // Derives a KEK from the user's kekPassword and kekSalt, which is turned into bytes
            // with the platform default charset.
            final CryptoHelper.KEKGenerationResult kekResult = user.getCryptoHelper().generateKEKFromPassword(
                    KeyStorage.toPassword(user.kekPassword),
                    user.kekSalt.getBytes());
            if (kekResult.error != null) {
                PCSDK.runOnCallbackThread(() -> callback.error(kekResult.error));
                return;
            }

            // The stored value is encrypted with that KEK using index 1, the same index given to
            // generateHMAC below; a failure here aborts before any HMAC is made.
            final CryptoHelper.CryptographyOperationResult encryptKeyWithKEKResult = user.encryptKeyWithKEK(
                    kekResult.key, sign, 1);
            if (encryptKeyWithKEKResult.error != null) {
                PCSDK.runOnCallbackThread(() -> callback.error(encryptKeyWithKEKResult.error));
                return;
            }

            // The HMAC input is certificateValue, the salted credentials digest followed by the
            // timestamp bytes, wrapped as plain data.
            final CryptoHelper.CryptographyOperationResult generateHMACResult =
                    user.generateHMAC(1, new PCPlainDataProvider(certificateValue));

            // A failed HMAC is logged as a warning as well as reported, and the method then
            // returns without sending.
            if (generateHMACResult.error != null) {
                Logger.warn("PCNetworkInteractorV6", "Generated HMAC is null");
                PCSDK.runOnCallbackThread(() -> callback.error(generateHMACResult.error));

                return;
            }

            bundle.putLong("timestamp", timestamp);
            // check_value is the salted digest without the timestamp, while confirm_code is the
            // HMAC over that digest plus the timestamp. Both are base64.
            bundle.putString("check_value", ByteConverter.byteToBase64String(hashCredentialsResult.result));
            bundle.putString("confirm_code", ByteConverter.byteToBase64String(generateHMACResult.result));


            final Request request = new Request(Request.RequestEnum.METHOD_KEY_CREDENTIALS_SET_V6);
            request(request, TYPE_REQUEST.POST, bundle,
                    PCSDK.getInstance().deviceInfo, user, new NetworkCallbacks.RequestCallback() {
                        // As in activate, task creation, success and error reach the callback
                        // directly, while cancellation goes through runOnCallbackThread.
                        @Override
                        public void onTaskCreated(PCTask task) {
                            callback.onTaskCreated(task);
                        }

                        @Override
                        public void onResponse(ResponseItem responseItem) {
                            if (responseItem.getType() == ResponseItem.ResponseEnum.TaskCancelled) {
                                PCSDK.runOnCallbackThread(callback::onTaskCancelled);
                            } else if (responseItem.getType() == ResponseItem.ResponseEnum.RequestFail) {
                                PCAbstractError error = (PCAbstractError) responseItem.getData();
                                callback.error(error);
                            } else {
                                String deviceInfo = (String) responseItem.getData();
                                callback.success(deviceInfo);
                            }
                        }
                    });
        } catch (Exception e) {
            Logger.error("PCNetworkInteractorV6", "Failed to perform online credentials setup", e);
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(7)));
        }
    }

    @Override
    public void checkCredentials(PCUser user, String credentials, PCCredentialsCallback callback) {
        final Bundle bundle = new Bundle();

        try {
            // Same salted hash as in setCredentials: the credentials' UTF-8 bytes, then the
            // base64-decoded salt.
            byte[] key = ByteConverter.base64ToByte(user.salt);
            final byte[] credentialsBytes = credentials.getBytes(StandardCharsets.UTF_8);
            final CryptoHelper.CryptographyOperationResult hashCredentialsResult =
                    user.getCryptoHelper().generateHash(JsonHelper.concat(credentialsBytes, key));

            if (hashCredentialsResult.error != null){
                PCSDK.runOnCallbackThread(() -> callback.error(hashCredentialsResult.error));
                return;
            }

            final long timestamp = FingerprintConfig.timeCorrection.getCorrectedTimeMillis();

            // The auth value is a second hash over the digest followed by the timestamp bytes, so
            // unlike setCredentials no stored key or HMAC is needed.
            final CryptoHelper.CryptographyOperationResult checkValueResult = user.getCryptoHelper().
                    generateHash(JsonHelper.concat(hashCredentialsResult.result,
                                ByteConverter.longToByte(timestamp)));

            if (checkValueResult.error != null) {
                PCSDK.runOnCallbackThread(() -> callback.error(checkValueResult.error));
                return;
            }

            bundle.putLong("timestamp", timestamp);
            // Only the timestamp and auth_value are sent, so the salted digest itself stays local.
            bundle.putString("auth_value", ByteConverter.byteToBase64String(checkValueResult.result));

            final Request request = new Request(Request.RequestEnum.METHOD_KEY_CREDENTIALS_AUTH_V6);
            request(request, TYPE_REQUEST.POST, bundle,
                    PCSDK.getInstance().deviceInfo, user, new NetworkCallbacks.RequestCallback() {
                        @Override
                        public void onTaskCreated(PCTask task) {
                            callback.onTaskCreated(task);
                        }

                        @Override
                        public void onResponse(ResponseItem responseItem) {
                            if (responseItem.getType() == ResponseItem.ResponseEnum.TaskCancelled) {
                                PCSDK.runOnCallbackThread(callback::onTaskCancelled);
                            } else if (responseItem.getType() == ResponseItem.ResponseEnum.RequestFail) {
                                final PCAbstractError error = (PCAbstractError) responseItem.getData();

                                callback.error(error);
                            } else {
                                final String authResult = (String) responseItem.getData();

                                callback.success(authResult);
                            }
                        }
                    });
        } catch (Exception e) {
            Logger.error("PCNetworkInteractorV6", "Failed to perform online credentials check", e);
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(7)));
        }

    }


    @Override
    public void getTransactionStatus(final PCUser user, final String orderNumber,
            final PCGetTransactionStatusCallback callback) {
        // The bundle is empty; the order number travels inside the Request built for the V6 status
        // method.
        final Bundle bundle = new Bundle();

        final Request request = new Request(
                Request.RequestEnum.METHOD_GET_TRANSACTION_STATUS_V6, orderNumber);

        request(request, TYPE_REQUEST.POST, bundle,
                PCSDK.getInstance().deviceInfo, user, new NetworkCallbacks.RequestCallback() {
                    // All results of this operation are posted through runOnCallbackThread.
                    @Override
                    public void onTaskCreated(PCTask task) {
                        PCSDK.runOnCallbackThread(() -> callback.onTaskCreated(task));
                    }

                    @Override
                    public void onResponse(ResponseItem responseItem) {
                        if (responseItem.getType() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runOnCallbackThread(callback::onTaskCancelled);
                        } else if (responseItem.getType() == ResponseItem.ResponseEnum.RequestFail) {
                            // A PCNetError is tested first and forwarded as it is. Any other
                            // PCAbstractError is logged and replaced by PCNetError(3), and if the
                            // data is neither, no callback is made.
                            if (responseItem.getData() instanceof PCNetError) {
                                PCNetError error = (PCNetError) responseItem.getData();
                                PCSDK.runOnCallbackThread(() ->
                                        callback.error(error));
                            } else if (responseItem.getData() instanceof PCAbstractError) {
                                PCAbstractError error = (PCAbstractError) responseItem.getData();
                                Logger.warn("PCNetworkInteractorV6",
                                        "Network request was not performed: " + error.getMessage());
                                PCSDK.runOnCallbackThread(() -> callback.error(
                                        new PCNetError(3)));
                            }
                        } else {
                            // Success data is cast unchecked to a Pair of two Strings, whose first
                            // and second values are passed to success in that order.
                            final Pair<String, String> result = (Pair<String, String>) responseItem.getData();
                            PCSDK.runOnCallbackThread(() ->
                                    callback.success(result.first, result.second));
                        }
                    }
        });
    }
}
