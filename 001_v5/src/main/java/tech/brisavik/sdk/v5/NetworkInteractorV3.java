package tech.brisavik.sdk.v5;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCGetScoringSettingsCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback;
import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCListTransactionsCallback;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;
import tech.brisavik.sdk.v5.utils.PCRestoreMethodsCallback;

class NetworkInteractorV3 extends NetworkInteractorBase {
    @Override
    public int getApiVersion() {
        return 3;
    }

    @Override
    public int getJsonRequestVersion() {
        return 3;
    }


    NetworkInteractorV3(@NonNull String url, Context context) {
        super(url, context);
    }

    @Override
    public void registerUser(@NonNull PCUser user, String pushToken, PCPushServiceType pushServiceType,
                             @NonNull PCKeysProcessor keysProcessor, @NonNull final PCRegisterCallback callback) {
        final Bundle body = new Bundle();
        final boolean isCustomKeys = !(keysProcessor instanceof PCRegularKeysProcessor);
        boolean addedFingerPrint;
        if (user.isWithFingerPrint() && !user.fingerPrintSet) {
            addedFingerPrint = true;
            body.putString("device_fingerprint", PCUsersManager.getFingerPrint());
        } else {
            addedFingerPrint = false;
        }
        boolean addedPushToken;
        if (pushToken != null && !pushToken.isEmpty() &&
                (user.getRegisteredPushToken() == null || !user.getRegisteredPushToken().equalsIgnoreCase(pushToken))) {
            addedPushToken = true;

            Bundle pushAddress = new Bundle();
            String deviceTypeString;
            if (pushServiceType == null) {
                deviceTypeString = PCPushServiceType.Firebase.platformName;
            } else {
                deviceTypeString = pushServiceType.platformName;
            }

            pushAddress.putString("device_type", deviceTypeString);
            pushAddress.putString("device_push_id", pushToken);
            pushAddress.putString("app_id", PCSDK.getContext().getPackageName());
            body.putBundle("push_address", pushAddress);
        } else {
            addedPushToken = false;
        }

        if (user.publicKey == null) {
            new Thread(() -> {
                Logger.info("PCNetworkInteractorV3", "Generating keypair");
                keysProcessor.getPublicKey(user, new PublicKeyRegistrationCallback(this, body, isCustomKeys, user,
                        addedFingerPrint, addedPushToken, callback));
            }).start();
        } else {
            Logger.info("PCNetworkInteractorV3", "Public key has already been generated for this user");
            sendRegistration(user, body, addedFingerPrint, addedPushToken,
                    false, isCustomKeys, callback);
        }
    }

    @Override
    public void getTransactionList(@NonNull PCUser user, @NonNull final PCListTransactionsCallback callback) {
        Bundle body = new Bundle();

        request(new Request(Request.RequestEnum.METHOD_GET_TRANSACTIONS_V3),
                PCNetworkInteractor.TYPE_REQUEST.POST, body, PCSDK.getInstance().deviceInfo, user,
                new NetworkCallbacks.RequestCallback() {

                    @Override
                    public void onTaskCreated(@NonNull final PCTask task) {
                        PCSDK.runOnCallbackThread(() -> callback.onTaskCreated(task));
                    }

                    @Override
                    public void onResponse(@NonNull final ResponseItem item) {
                        if (item.getStatus() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runOnCallbackThread(callback::onTaskCancelled);
                        } else if (item.getStatus() == ResponseItem.ResponseEnum.RequestFail) {
                            if (item.getData() instanceof PCNetError) {
                                PCSDK.runOnCallbackThread(() -> callback.error((PCNetError) item.getData()));
                            } else if (item.getData() instanceof PCAbstractError) {
                                Logger.warn("PCNetworkInteractorV3", "Network request was not performed: " + ((PCAbstractError) item.getData()).getMessage());
                                PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(3)));
                            }
                        } else {
                            PCSDK.runOnCallbackThread(() -> callback.success((String[]) item.getData()));
                        }
                    }

                });

    }

    @Override
    public void getTransactionData(@NonNull PCUser user, @NonNull final String transactionId,
                                   @NonNull final PCGetTransactionCallback callback) {
        Bundle body = new Bundle();

        request(new Request(Request.RequestEnum.METHOD_GET_TRANSACTION_DATA_V3, transactionId),
                PCNetworkInteractor.TYPE_REQUEST.POST, body, PCSDK.getInstance().deviceInfo, user,
                new NetworkCallbacks.RequestCallback() {

                    @Override
                    public void onTaskCreated(@NonNull final PCTask task) {
                        PCSDK.runOnCallbackThread(() -> callback.onTaskCreated(task));
                    }

                    @Override
                    public void onResponse(@NonNull final ResponseItem item) {
                        if (item.getStatus() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runOnCallbackThread(callback::onTaskCancelled);
                        } else if (item.getStatus() == ResponseItem.ResponseEnum.RequestFail) {
                            if (item.getData() instanceof PCNetError) {
                                PCSDK.runOnCallbackThread(() -> callback.error((PCNetError) item.getData()));
                            } else if (item.getData() instanceof PCAbstractError) {
                                Logger.warn("PCNetworkInteractorV3", "Network request was not performed: " + ((PCAbstractError) item.getData()).getMessage());
                                PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(3)));
                            }
                        } else {
                            final PCTransaction transaction = (PCTransaction) item.getData();
                            transaction.transactionId = transactionId;
                            transaction.dataType = JsonHelper.decodeData(transaction.binaryPayload, transaction.transactionText);

                            PCSDK.runOnCallbackThread(() -> callback.success(transaction));
                        }
                    }

                });
    }

    @Override
    public void confirmTransaction(@NonNull PCUser user, @NonNull String transactionId,
                                   @NonNull PCConfirmation confirmation, String gibSessionId, @NonNull final PCGeneralCallback callback) {
        Bundle body = new Bundle();

        body.putString("confirm_code", confirmation.getConfirmCode());
        body.putString("signature", confirmation.getSignature());

        if (gibSessionId != null && !gibSessionId.isEmpty()) {
            Bundle scoringSettings = new Bundle();
            Bundle gibSbOptions = new Bundle();
            gibSbOptions.putString("session_id", gibSessionId);
            scoringSettings.putBundle("gib_sb", gibSbOptions);
            body.putBundle("scoring_settings", scoringSettings);
        }

        request(new Request(Request.RequestEnum.METHOD_CONFIRM_TRANSACTION_V3, transactionId),
                PCNetworkInteractor.TYPE_REQUEST.POST, body, PCSDK.getInstance().deviceInfo, user,
                new NetworkCallbacks.RequestCallback() {

                    @Override
                    public void onTaskCreated(@NonNull final PCTask task) {
                        PCSDK.runOnCallbackThread(() -> callback.onTaskCreated(task));
                    }

                    @Override
                    public void onResponse(@NonNull final ResponseItem item) {
                        if (item.getStatus() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runOnCallbackThread(callback::onTaskCancelled);
                        } else if (item.getStatus() == ResponseItem.ResponseEnum.RequestFail) {
                            if (item.getData() instanceof PCNetError) {
                                PCSDK.runOnCallbackThread(() -> callback.error(null, (PCNetError) item.getData()));
                            } else if (item.getData() instanceof PCError) {
                                PCSDK.runOnCallbackThread(() -> callback.error((PCError) item.getData(), null));
                            }
                        } else {
                            PCSDK.runOnCallbackThread(callback::success);
                        }
                    }

                });
    }

    @Override
    public void declineTransaction(@NonNull PCUser user, @NonNull String transactionId,
                                   @NonNull PCDeclination declination, @NonNull final PCGeneralCallback callback) {
        Bundle body = new Bundle();

        body.putString("decline_reason", declination.getDeclineReason());
        body.putString("decline_code", declination.getDeclineCode());

        request(new Request(Request.RequestEnum.METHOD_DECLINE_TRANSACTION_V3, transactionId),
                PCNetworkInteractor.TYPE_REQUEST.POST, body, PCSDK.getInstance().deviceInfo, user,
                new NetworkCallbacks.RequestCallback() {

                    @Override
                    public void onTaskCreated(@NonNull final PCTask task) {
                        PCSDK.runOnCallbackThread(() -> callback.onTaskCreated(task));
                    }

                    @Override
                    public void onResponse(@NonNull final ResponseItem item) {
                        if (item.getStatus() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runOnCallbackThread(callback::onTaskCancelled);
                        } else if (item.getStatus() == ResponseItem.ResponseEnum.RequestFail) {
                            if (item.getData() instanceof PCNetError) {
                                PCSDK.runOnCallbackThread(() -> callback.error(null, (PCNetError) item.getData()));
                            } else if (item.getData() instanceof PCError) {
                                PCSDK.runOnCallbackThread(() -> callback.error((PCError) item.getData(), null));
                            }
                        } else {
                            PCSDK.runOnCallbackThread(() -> PCSDK.runOnCallbackThread(callback::success));
                        }
                    }

                });
    }

    @Override
    public void sendEvent(@NonNull PCUser user, @NonNull PCEvent event, @NonNull final PCGeneralCallback callback) {
        final Bundle body = new Bundle();
        body.putString("event_type", event.type.getEventType());
        if (event.type == PCEvent.Type.KeyDeleted) {
            if (user.pushToken != null && user.pushServiceType != null) {
                Bundle pushAddress = new Bundle();
                pushAddress.putString("device_push_id", user.pushToken);
                pushAddress.putString("device_type", user.pushServiceType.platformName);
                body.putBundle("push_address", pushAddress);
            }
        } else if (event.type == PCEvent.Type.HighRiskAppsDetected) {
            if (event.highRiskApps != null) {
                try {
                    ArrayList<String> data = new ArrayList<>();

                    for (String appName : event.highRiskApps.keySet()) {
                        String packageName = event.highRiskApps.get(appName);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("packageName", appName);
                        jsonObject.put("appName", packageName);
                        data.add(jsonObject.toString());
                    }

                    Bundle device = new Bundle();
                    device.putStringArrayList("highRiskApps", data);
                    body.putBundle("device", device);
                } catch (Exception e) {
                    Logger.error("PCNetworkInteractorV3", "Caught unexpected exception", e);
                }
            }
        }

        request(new Request(Request.RequestEnum.METHOD_EVENT_V3),
                PCNetworkInteractor.TYPE_REQUEST.POST, body, PCSDK.getInstance().deviceInfo,
                user, new NetworkCallbacks.RequestCallback() {

                    @Override
                    public void onTaskCreated(@NonNull final PCTask task) {
                        PCSDK.runOnCallbackThread(() -> callback.onTaskCreated(task));
                    }

                    @Override
                    public void onResponse(@NonNull final ResponseItem item) {
                        if (item.getStatus() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runOnCallbackThread(callback::onTaskCancelled);
                        } else if (item.getStatus() == ResponseItem.ResponseEnum.RequestFail) {
                            if (item.getData() instanceof PCNetError) {
                                PCSDK.runOnCallbackThread(() -> callback.error(null, (PCNetError) item.getData()));
                            } else if (item.getData() instanceof PCError) {
                                PCSDK.runOnCallbackThread(() -> callback.error((PCError) item.getData(), null));
                            }
                        } else {
                            PCSDK.runOnCallbackThread(() -> PCSDK.runOnCallbackThread(callback::success));
                        }
                    }

                });
    }

    @Override
    public void registerAutoSignPublicKey(@NonNull PCUser user,
                                          @NonNull final PCRegisterCallback callback) {
        final Bundle body = new Bundle();

        if (user.autoSignKey == null) {
            Logger.info("PCNetworkInteractorV3", "    Generating keypair");

            PCError result = user.generateKey(PCUser.KeyPurpose.AUTO_SIGNATURE);
            Logger.info("PCNetworkInteractorV3", "    Done with result " + result);
            if (result != null) {
                PCSDK.runOnCallbackThread(() -> callback.error(result));
                return;
            }
            body.putString("autosign_public_key", ByteConverter.byteToHex(user.autoSignKey));
        }

        request(new Request(Request.RequestEnum.METHOD_REGISTER_AUTOSIGN_PUBLIC_KEY),
                PCNetworkInteractor.TYPE_REQUEST.PATCH, body, PCSDK.getInstance().deviceInfo,
                user, new NetworkCallbacks.RequestCallback() {

                    @Override
                    public void onTaskCreated(@NonNull final PCTask task) {
                        PCSDK.runOnCallbackThread(() -> callback.onTaskCreated(task));
                    }

                    @Override
                    public void onResponse(@NonNull final ResponseItem item) {
                        if (item.getStatus() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runOnCallbackThread(callback::onTaskCancelled);
                        } else if (item.getStatus() == ResponseItem.ResponseEnum.RequestFail) {
                            user.clearKey(PCUser.KeyPurpose.AUTO_SIGNATURE);
                            PCSDK.runOnCallbackThread(() -> callback.error((PCAbstractError) item.getData()));
                        } else {
                            PCUsersManager.store(user, null, null);
                            PCSDK.runOnCallbackThread(callback::success);
                        }
                    }

                });
    }

    @Override
    public void getAutoSignTransactionList(@NonNull PCUser user,
                                           @NonNull final PCListTransactionsCallback callback) {
        Bundle body = new Bundle();

        request(new Request(Request.RequestEnum.METHOD_GET_AUTOCONFIRM_TRANSACTIONS_V3),
                PCNetworkInteractor.TYPE_REQUEST.POST, body, PCSDK.getInstance().deviceInfo, user,
                new NetworkCallbacks.RequestCallback() {

                    @Override
                    public void onTaskCreated(@NonNull final PCTask task) {
                        PCSDK.runOnCallbackThread(() -> callback.onTaskCreated(task));
                    }

                    @Override
                    public void onResponse(@NonNull final ResponseItem item) {
                        if (item.getStatus() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runOnCallbackThread(callback::onTaskCancelled);
                        } else if (item.getStatus() == ResponseItem.ResponseEnum.RequestFail) {
                            if (item.getData() instanceof PCNetError) {
                                PCSDK.runOnCallbackThread(() -> callback.error((PCNetError) item.getData()));
                            } else if (item.getData() instanceof PCAbstractError) {
                                Logger.warn("PCNetworkInteractorV3", "Network request was not performed: " + ((PCAbstractError) item.getData()).getMessage());
                                PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(3)));
                            }
                        } else {
                            PCSDK.runOnCallbackThread(() -> callback.success((String[]) item.getData()));
                        }
                    }

                });
    }

    @Override
    public void getTransactionBinaryData(PCUser user, final PCTransaction transaction,
                                         final PCGetTransactionBinaryDataCallback callback) {
        Bundle body = new Bundle();

        binaryDataCallback = callback;

        request(new Request(Request.RequestEnum.METHOD_GET_BINARY_DATA_V3,
                transaction.getTransactionId()), PCNetworkInteractor.TYPE_REQUEST.POST, body,
                PCSDK.getInstance().deviceInfo, user, new NetworkCallbacks.RequestCallback() {

                    @Override
                    public void onTaskCreated(@NonNull final PCTask task) {
                        PCSDK.runOnCallbackThread(() -> callback.onTaskCreated(task));
                    }

                    @Override
                    public void onResponse(@NonNull final ResponseItem item) {
                        if (item.getStatus() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runOnCallbackThread(callback::onTaskCancelled);
                        } else if (item.getStatus() == ResponseItem.ResponseEnum.RequestFail) {
                            binaryDataCallback = null;
                            if (item.getData() instanceof PCNetError) {
                                PCSDK.runOnCallbackThread(() -> callback.error(null, (PCNetError) item.getData()));
                            } else if (item.getData() instanceof PCError) {
                                PCSDK.runOnCallbackThread(() -> callback.error((PCError) item.getData(), null));
                            }
                        } else {
                            transaction.storedBinaryFile = item.getBinaryFile();
                            binaryDataCallback = null;
                            PCSDK.runOnCallbackThread(() -> callback.success(transaction));
                        }
                    }

                });
    }

    @Override
    public void autoconfirm(@NonNull PCUser user, @NonNull String transactionId,
                            String gibSessionId, String hashSignature, @NonNull final PCGeneralCallback callback) {
        Bundle body = new Bundle();

        if (gibSessionId != null && !gibSessionId.isEmpty()) {
            Bundle scoringSettings = new Bundle();
            Bundle gibSbOptions = new Bundle();
            gibSbOptions.putString("session_id", gibSessionId);
            scoringSettings.putBundle("gib_sb", gibSbOptions);
            body.putBundle("scoring_settings", scoringSettings);
        }

        body.putString("signature", hashSignature);

        request(new Request(Request.RequestEnum.METHOD_AUTOCONFIRM_TRANSACTION_V3, transactionId),
                PCNetworkInteractor.TYPE_REQUEST.POST, body, PCSDK.getInstance().deviceInfo, user,
                new NetworkCallbacks.RequestCallback() {

                    @Override
                    public void onTaskCreated(@NonNull final PCTask task) {
                        PCSDK.runOnCallbackThread(() -> callback.onTaskCreated(task));
                    }

                    @Override
                    public void onResponse(@NonNull final ResponseItem item) {
                        if (item.getStatus() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runOnCallbackThread(callback::onTaskCancelled);
                        } else if (item.getStatus() == ResponseItem.ResponseEnum.RequestFail) {
                            if (item.getData() instanceof PCNetError) {
                                PCSDK.runOnCallbackThread(() -> callback.error(null, (PCNetError) item.getData()));
                            } else if (item.getData() instanceof PCError) {
                                PCSDK.runOnCallbackThread(() -> callback.error((PCError) item.getData(), null));
                            }
                        } else {
                            PCSDK.runOnCallbackThread(() -> PCSDK.runOnCallbackThread(callback::success));
                        }
                    }

                });
    }

    @Override
    public void confirmTransaction(@NonNull PCUser user, @NonNull String transactionId,
                                   @NonNull PCConfirmation confirmation, @NonNull PCExtendedAuth extAuth,
                                   String gibSessionId, @NonNull final PCGeneralCallback callback) {
        Bundle body = new Bundle();

        body.putString("confirm_code", confirmation.getConfirmCode());
        body.putString("signature", confirmation.getSignature());

        Bundle extCheckForJson = new Bundle();
        extCheckForJson.putString("template_type", extAuth.getTemplateType().getName());
        extCheckForJson.putString("authorize_data", extAuth.getAuthorizeData(user.extAuthKey));
        body.putBundle("extended_check", extCheckForJson);

        if (gibSessionId != null && !gibSessionId.isEmpty()) {
            Bundle scoringSettings = new Bundle();
            Bundle gibSbOptions = new Bundle();
            gibSbOptions.putString("session_id", gibSessionId);
            scoringSettings.putBundle("gib_sb", gibSbOptions);
            body.putBundle("scoring_settings", scoringSettings);
        }

        request(new Request(Request.RequestEnum.METHOD_CONFIRM_TRANSACTION_V3, transactionId),
                PCNetworkInteractor.TYPE_REQUEST.POST, body, PCSDK.getInstance().deviceInfo, user,
                new NetworkCallbacks.RequestCallback() {

                    @Override
                    public void onTaskCreated(@NonNull final PCTask task) {
                        PCSDK.runOnCallbackThread(() -> callback.onTaskCreated(task));
                    }

                    @Override
                    public void onResponse(@NonNull final ResponseItem item) {
                        if (item.getStatus() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runOnCallbackThread(callback::onTaskCancelled);
                        } else if (item.getStatus() == ResponseItem.ResponseEnum.RequestFail) {
                            if (item.getData() instanceof PCNetError) {
                                PCSDK.runOnCallbackThread(() -> callback.error(null, (PCNetError) item.getData()));
                            } else if (item.getData() instanceof PCError) {
                                PCSDK.runOnCallbackThread(() -> callback.error((PCError) item.getData(), null));
                            }
                        } else {
                            PCSDK.runOnCallbackThread(callback::success);
                        }
                    }

                });
    }

    @Override
    public void getUserRestoreMethods(@NonNull PCUser user, @NonNull final PCRestoreMethodsCallback callback) {
        Bundle body = new Bundle();

        request(new Request(Request.RequestEnum.METHOD_GET_TEMPLATES_V3), PCNetworkInteractor.TYPE_REQUEST.GET,
                body, PCSDK.getInstance().deviceInfo, user, new NetworkCallbacks.RequestCallback() {

                    @Override
                    public void onTaskCreated(@NonNull final PCTask task) {
                        PCSDK.runOnCallbackThread(() -> callback.onTaskCreated(task));
                    }

                    @Override
                    public void onResponse(@NonNull final ResponseItem item) {
                        if (item.getStatus() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runOnCallbackThread(callback::onTaskCancelled);
                        } else if (item.getStatus() == ResponseItem.ResponseEnum.RequestFail) {
                            if (item.getData() instanceof PCNetError) {
                                PCSDK.runOnCallbackThread(() -> callback.error(null, (PCNetError) item.getData()));
                            } else if (item.getData() instanceof PCError) {
                                PCSDK.runOnCallbackThread(() -> callback.error((PCError) item.getData(), null));
                            }
                        } else {
                            PCSDK.runOnCallbackThread(() -> callback.success(
                                    PCUser.ExtendedAuthMethods.parse(item.getData().toString())));
                        }
                    }

                });
    }

    @Override
    public void getScoringSettings(PCUser user, final PCGetScoringSettingsCallback callback) {
        Bundle body = new Bundle();

        request(new Request(Request.RequestEnum.METHOD_GET_SCORING_SETTINGS), PCNetworkInteractor.TYPE_REQUEST.POST,
                body, PCSDK.getInstance().deviceInfo, user, new NetworkCallbacks.RequestCallback() {

                    @Override
                    public void onTaskCreated(@NonNull final PCTask task) {
                        PCSDK.runOnCallbackThread(() -> callback.onTaskCreated(task));
                    }

                    @Override
                    public void onResponse(@NonNull final ResponseItem item) {
                        if (item.getStatus() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runOnCallbackThread(callback::onTaskCancelled);
                        } else if (item.getStatus() == ResponseItem.ResponseEnum.RequestFail) {
                            if (item.getData() instanceof PCNetError) {
                                PCSDK.runOnCallbackThread(() -> callback.error(null, (PCNetError) item.getData()));
                            } else if (item.getData() instanceof PCError) {
                                PCSDK.runOnCallbackThread(() -> callback.error((PCError) item.getData(), null));
                            }
                        } else {
                            PCSDK.runOnCallbackThread(() -> callback.success(
                                    (ScoringSettings) item.getData()));
                        }
                    }

                });
    }

    @Override
    public void registerExtAuthTemplate(@NonNull PCUser user, @NonNull PCExtendedAuth extendedAuth,
                                        @NonNull final PCNetCallback callback) {
        Bundle body = new Bundle();
        if (extendedAuth.getAuthorizeData(user.extAuthKey) == null) {
            PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(3)));
            return;
        }
        body.putString("template_type", extendedAuth.getTemplateType().getName());
        body.putString("template_value", extendedAuth.getAuthorizeData(user.extAuthKey));

        request(new Request(Request.RequestEnum.METHOD_REMOTE_TEMPLATES_V3),
                PCNetworkInteractor.TYPE_REQUEST.POST, body, PCSDK.getInstance().deviceInfo, user,
                new NetworkCallbacks.RequestCallback() {

                    @Override
                    public void onTaskCreated(@NonNull final PCTask task) {
                        PCSDK.runOnCallbackThread(() -> callback.onTaskCreated(task));
                    }

                    @Override
                    public void onResponse(@NonNull final ResponseItem item) {
                        if (item.getStatus() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runOnCallbackThread(callback::onTaskCancelled);
                        } else if (item.getStatus() == ResponseItem.ResponseEnum.RequestFail) {
                            if (item.getData() instanceof PCNetError) {
                                PCSDK.runOnCallbackThread(() -> callback.error((PCNetError) item.getData()));
                            } else if (item.getData() instanceof PCAbstractError) {
                                Logger.warn("PCNetworkInteractorV3", "Network request was not performed: " + ((PCAbstractError) item.getData()).getMessage());
                                PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(3)));
                            }
                        } else {
                            PCSDK.runOnCallbackThread(callback::success);
                        }
                    }
                });
    }

    @Override
    public void requestLoginTransactionId(@NonNull final PCLogin loginData, @NonNull final PCLogin.LoginTransactionIdCallback callback) {
        try {
            //build body
            Bundle body = new Bundle();
            body.putString("sessionId", loginData.getSessionId());
            body.putString("userId", loginData.getUser().getUserId());

            request(new Request(Request.RequestEnum.METHOD_LOQ_GET_TRANSACTION_ID_V3, loginData.getLoqUrl()),
                    PCNetworkInteractor.TYPE_REQUEST.POST, body, PCSDK.getInstance().deviceInfo, null, new NetworkCallbacks.RequestCallback() {
                        @Override
                        public void onTaskCreated(@NonNull final PCTask task) {
                            PCSDK.runOnCallbackThread(() -> callback.onTaskCreated(task));
                        }

                        @Override
                        public void onResponse(@NonNull final ResponseItem item) {
                            if (item.getStatus() == ResponseItem.ResponseEnum.TaskCancelled) {
                                PCSDK.runOnCallbackThread(callback::onTaskCancelled);
                            } else if (item.getStatus() == ResponseItem.ResponseEnum.RequestFail) {
                                if (item.getData() instanceof PCNetError) {
                                    PCSDK.runOnCallbackThread(() -> callback.error(null, (PCNetError) item.getData()));
                                } else if (item.getData() instanceof PCError) {
                                    PCSDK.runOnCallbackThread(() -> callback.error((PCError) item.getData(), null));
                                }
                            } else {
                                String transactionId = (String) item.getData();
                                if (transactionId != null && !transactionId.isEmpty()) {
                                    PCSDK.runOnCallbackThread(() -> callback.success(transactionId));
                                } else {
                                    PCSDK.runOnCallbackThread(() -> callback.error(new PCError(29), null));
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            Logger.error("PCNetworkInteractorV3", "Cannot get ID of login transaction", e);
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(7), null));
        }
    }
}
