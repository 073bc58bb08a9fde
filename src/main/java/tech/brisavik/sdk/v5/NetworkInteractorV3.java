/*
 * Talks to API version 3 of the server for one user: registration, transaction lists and data,
 * confirm, decline, auto-confirm, events, auto-signature key, extended-auth templates, scoring
 * settings and login transaction ids. Each method puts its fields in a Bundle, passes it to the
 * inherited request() with a Request endpoint, HTTP method, device info and user, and turns the
 * ResponseItem into calls on the caller's callback through PCSDK.runCallback. The response
 * handlers share one shape: TaskCancelled goes to onTaskCancelled, RequestFail to error, anything
 * else to success with the result cast to the type the callback expects. registerUser may generate
 * a key on a new thread, and RegisterKeyCallback then finishes the call through registerUser2.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.os.Bundle;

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

/**
 * Network interactor for API version 3
 */

 class NetworkInteractorV3 extends PCNetworkInteractorV2 {

    /**
     * Passes the server URL and Android context to the version 2 interactor unchanged.
     */
    NetworkInteractorV3(String networkUrl, Context context) {
        super(networkUrl, context);
    }

    /**
     * Both version getters return 3, while everything else not overridden here is inherited from
     * the version 2 interactor.
     */
    @Override
    public int getApiVersion() {
        return 3;
    }

    @Override
    public int getJsonRequestVersion() {
        return 3;
    }

    /**
     * Builds the optional fingerprint and push address parts, then goes on either through key
     * generation on a background thread or straight to registerUser2. The two flags passed along
     * tell registerUser2 which optional parts were put in the body.
     */
    @Override
    public void registerUser(PCUser u, String pushToken, PCPushServiceType serviceType, PCKeysProcessor processor, PCRegisterCallback callback) {
        Bundle data = new Bundle();

        // Any processor that is not a PCRegularKeysProcessor makes this true, including a null
        // processor, because instanceof is false for null.
        final boolean shouldAssignPublicKey = !(processor instanceof PCRegularKeysProcessor);
        boolean hasFingerprint = false;

        // The fingerprint is sent only for fingerprint users whose fingerprint is not set yet; otherwise
        // device_fingerprint is omitted entirely.
        if (u.isWithFingerPrint() && !u.isFingerPrintSet) {
            hasFingerprint = true;
            String fingerprint = PCUsersManager.getFingerPrint();
            data.putString("device_fingerprint", fingerprint);
        }

        boolean hasPushAddress = false;
        // The push address is sent only for a non-empty token that differs from the one already
        // registered, compared case-insensitively; with "ABC" registered, a new "abc" is not sent
        // and hasPushAddress stays false.
        if (pushToken != null && !pushToken.isEmpty() && (u.getRegisteredPushToken() == null || !u.getRegisteredPushToken().equalsIgnoreCase(pushToken))) {
            hasPushAddress = true;

            Bundle pushData = new Bundle();
            // A null service type falls back to the Firebase value.
            String pushType = (serviceType == null) ? PCPushServiceType.Firebase.value : serviceType.value;
            pushData.putString("device_type", pushType);
            pushData.putString("device_push_id", pushToken);
            // app_id is the package name of the context held by PCSDK, not of the context passed
            // to the constructor.
            pushData.putString("app_id", PCSDK.getContext().getPackageName());
            data.putBundle("push_address", pushData);
        }

        // The lambda below can capture only effectively final locals, so the flags are copied once
        // their values are fixed.
        final boolean finalHasFingerprint = hasFingerprint;
        final boolean finalHasPushAddress = hasPushAddress;

        // Without a public key, processor.getPublicKey runs on a new thread so that the calling
        // thread does not wait on key generation; RegisterKeyCallback adds public_key and calls
        // registerUser2 with true. With a key already present, no public_key field is added here
        // and registerUser2 gets false in that position.
        if (u.publicKey == null) {
            Thread thread = new Thread(() -> {
                Logger.logInfo("PCNetworkInteractorV3", "Generating keypair");
                processor.getPublicKey(u, new RegisterKeyCallback(NetworkInteractorV3.this, data, shouldAssignPublicKey, u, finalHasFingerprint, finalHasPushAddress, callback));
            });
            thread.start();
        } else {
            Logger.logInfo("PCNetworkInteractorV3", "Public key has already been generated for this user");
            registerUser2(u, data, finalHasFingerprint, finalHasPushAddress, false, shouldAssignPublicKey, callback);
        }
    }


    /**
     * Requests list of transactions from device of user.
     */
    @Override
    public void getTransactionList(final PCUser user, final PCListTransactionsCallback callback) {
        Bundle data = new Bundle();
        request(new Request(Request.RequestEnum.METHOD_GET_TRANSACTIONS_V3), PCNetworkInteractor.TYPE_REQUEST.POST, data,
                PCSDK.getInstance().deviceInfo, user, new ResponseCallback() {
                    @Override
                    public void onResponse(ResponseItem response) {
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                            if (response.getResult() instanceof PCNetError) {
                                PCSDK.runCallback(() -> callback.error((PCNetError) response.getResult()));
                            } else if (response.getResult() instanceof PCAbstractError) {
                                // A failure that is a PCAbstractError but not a PCNetError is
                                // logged, and the caller gets a new PCNetError with code 3 in
                                // place of the original error.
                                Logger.logError("PCNetworkInteractorV3", "Network request was not performed: " + (((PCAbstractError) response.getResult()).getMessage()));
                                PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
                            }
                        } else {
                            PCSDK.runCallback(() -> callback.success((String[]) response.getResult()));
                        }
                    }

                    @Override
                    public void onTaskCreated(PCTask task) {
                        PCSDK.runCallback(() -> callback.onTaskCreated(task));
                    }
                });
    }

    @Override
    public void getTransactionData(final PCUser user, final String transactionId, final PCGetTransactionCallback callback) {
        Bundle data = new Bundle();
        request(new Request(Request.RequestEnum.METHOD_GET_TRANSACTION_DATA_V3, transactionId), PCNetworkInteractor.TYPE_REQUEST.POST, data,
                PCSDK.getInstance().deviceInfo, user, new ResponseCallback() {
                    @Override
                    public void onResponse(ResponseItem response) {
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                            if (response.getResult() instanceof PCNetError) {
                                PCSDK.runCallback(() -> callback.error((PCNetError) response.getResult()));
                            } else if (response.getResult() instanceof PCAbstractError) {
                                Logger.logError("PCNetworkInteractorV3", "Network request was not performed: " + (((PCAbstractError) response.getResult()).getMessage()));
                                PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
                            }
                        } else {
                            PCTransaction t = (PCTransaction) response.getResult();
                            // The id is set from the argument, so the object handed on carries the
                            // id that was asked for.
                            t.transactionId = transactionId;
                            // The data type is derived from the binary data URL and the text
                            // together.
                            t.dataType = Utilities.getTransactionDataType(t.binaryDataUrl, t.transactionText);
                            PCSDK.runCallback(() -> callback.success(t));
                        }
                    }

                    @Override
                    public void onTaskCreated(PCTask task) {
                        PCSDK.runCallback(() -> callback.onTaskCreated(task));
                    }
                });
    }

    @Override
    public void confirmTransaction(final PCUser user, String transactionId, PCConfirmation confirmation, String gibSid, final PCGeneralCallback callback) {
        Bundle data = new Bundle();
        data.putString("confirm_code", confirmation.getConfirmCode());
        data.putString("signature", confirmation.getSignature());

        // A null or empty session id leaves scoring_settings out entirely; otherwise the body
        // nests it as scoring_settings, then gib_sb, then session_id.
        if (gibSid != null && !gibSid.isEmpty()) {
            Bundle scoringSettings = new Bundle();
            Bundle gibSb = new Bundle();
            gibSb.putString("session_id", gibSid);
            scoringSettings.putBundle("gib_sb", gibSb);
            data.putBundle("scoring_settings", scoringSettings);
        }

        request(new Request(Request.RequestEnum.METHOD_CONFIRM_TRANSACTION_V3, transactionId), PCNetworkInteractor.TYPE_REQUEST.POST, data,
                PCSDK.getInstance().deviceInfo, user, new ResponseCallback() {
                    @Override
                    public void onResponse(ResponseItem response) {
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                            if (response.getResult() instanceof PCNetError) {
                                PCSDK.runCallback(() -> callback.error(null, (PCNetError) response.getResult()));
                            } else if (response.getResult() instanceof PCError) {
                                PCSDK.runCallback(() -> callback.error((PCError) response.getResult(), null));
                            }
                        } else {
                            PCSDK.runCallback(callback::success);
                        }
                    }

                    @Override
                    public void onTaskCreated(PCTask task) {
                        PCSDK.runCallback(() -> callback.onTaskCreated(task));
                    }
                });
    }

    @Override
    public void declineTransaction(final PCUser user, String transactionId, PCDeclination declination, final PCGeneralCallback callback) {
        Bundle data = new Bundle();
        data.putString("decline_reason", declination.getDeclineReason());
        data.putString("decline_code", declination.getDeclineCode());

        request(new Request(Request.RequestEnum.METHOD_DECLINE_TRANSACTION_V3, transactionId), PCNetworkInteractor.TYPE_REQUEST.POST, data,
                PCSDK.getInstance().deviceInfo, user, new ResponseCallback() {
                    @Override
                    public void onResponse(ResponseItem response) {
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                            if (response.getResult() instanceof PCNetError) {
                                PCSDK.runCallback(() -> callback.error(null, (PCNetError) response.getResult()));
                            } else if (response.getResult() instanceof PCError) {
                                PCSDK.runCallback(() -> callback.error((PCError) response.getResult(), null));
                            }
                        } else {
                            PCSDK.runCallback(() -> PCSDK.runCallback(callback::success));
                        }
                    }

                    @Override
                    public void onTaskCreated(PCTask task) {
                        PCSDK.runCallback(() -> callback.onTaskCreated(task));
                    }
                });
    }

    @Override
    public void sendEvent(final PCUser u, PCEvent event, final PCGeneralCallback callback) {
        Bundle b = new Bundle();
        b.putString("event_type", event.type.getEventType());

        if (event.type == PCEvent.Type.KeyDeleted) {
            // The push address is added only when both the registered token and its service type
            // are set; if either is null, the event goes out with event_type alone.
            if (u.registeredPushToken != null && u.registeredPushServiceType != null) {
                Bundle pushAddress = new Bundle();
                pushAddress.putString("device_push_id", u.registeredPushToken);
                pushAddress.putString("device_type", u.registeredPushServiceType.value);
                b.putBundle("push_address", pushAddress);
            }
        } else if (event.type == PCEvent.Type.HighRiskAppsDetected) {
            if (event.highRiskApps != null) {
                try {
                    ArrayList<String> apps = new ArrayList<>();
                    // Each map entry becomes one JSON string, key as packageName and value as
                    // appName; an entry "com.example" to "Example" becomes
                    // {"packageName":"com.example","appName":"Example"}.
                    for (String k : event.highRiskApps.keySet()) {
                        String v = event.highRiskApps.get(k);
                        JSONObject o = new JSONObject();
                        o.put("packageName", k);
                        o.put("appName", v);
                        apps.add(o.toString());
                    }
                    Bundle device = new Bundle();
                    device.putStringArrayList("highRiskApps", apps);
                    b.putBundle("device", device);
                } catch (Exception e) {
                    Logger.logErrorWithThrowable("PCNetworkInteractorV3", "Caught unexpected exception", e);
                }
            }
        }

        request(new Request(Request.RequestEnum.METHOD_EVENT_V3), PCNetworkInteractor.TYPE_REQUEST.POST, b, PCSDK.getInstance().deviceInfo, u, new ResponseCallback() {

            @Override
            public void onResponse(ResponseItem response) {
                if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                    PCSDK.runCallback(callback::onTaskCancelled);
                } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                    if (response.getResult() instanceof PCNetError) {
                        PCSDK.runCallback(() -> callback.error(null, (PCNetError) response.getResult()));
                    } else if (response.getResult() instanceof PCError) {
                        PCSDK.runCallback(() -> callback.error((PCError) response.getResult(), null));
                    }
                } else {
                    PCSDK.runCallback(() -> PCSDK.runCallback(callback::success));
                }
            }

            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.runCallback(() -> callback.onTaskCreated(task));
            }
        });
    }

    @Override
    public void registerAutoSignPublicKey(final PCUser u, final PCRegisterCallback callback) {
        Bundle data = new Bundle();

        if (u.autoSignPublicKey == null) {
            Logger.logInfo("PCNetworkInteractorV3", "    Generating keypair");
            PCError result = u.generateKeyPair(PCUser.KeyPairType.AUTO_SIGNATURE);
            Logger.logInfo("PCNetworkInteractorV3", "    Done with result " + result);
            // A non-null result means generation failed; the caller gets that PCError and no
            // request is made.
            if (result != null) {
                // generate keypair operation completed with error
                PCSDK.runCallback(() -> callback.error(result));
                return;
            } else {
                data.putString("autosign_public_key", ByteConverter.byteToHex(u.autoSignPublicKey));
            }
        }
        request(new Request(Request.RequestEnum.METHOD_REGISTER_AUTOSIGN_PUBLIC_KEY), PCNetworkInteractor.TYPE_REQUEST.PATCH, data, PCSDK.getInstance().deviceInfo, u, new ResponseCallback() {
            @Override
            public void onResponse(ResponseItem response) {
                if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                    PCSDK.runCallback(callback::onTaskCancelled);
                } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                    // On a failed request the auto-signature key pair is cleared from the user,
                    // whichever way it was obtained.
                    u.clearKeyPair(PCUser.KeyPairType.AUTO_SIGNATURE);
                    // The failure result is cast straight to PCAbstractError, with no split by
                    // type as in the other methods.
                    PCSDK.runCallback(() -> callback.error((PCAbstractError) response.getResult()));
                } else {
                    // Only after the server accepts the key is the user stored through
                    // PCUsersManager, so a failed registration is not persisted.
                    PCUsersManager.store(u, null, null);
                    PCSDK.runCallback((callback::success));
                }
            }

            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.runCallback(() -> callback.onTaskCreated(task));
            }
        });
    }

    @Override
    public void getAutoSignTransactionList(final PCUser user, final PCListTransactionsCallback callback) {
        Bundle data = new Bundle();
        request(new Request(Request.RequestEnum.METHOD_GET_AUTOCONFIRM_TRANSACTIONS_V3), PCNetworkInteractor.TYPE_REQUEST.POST, data,
                PCSDK.getInstance().deviceInfo, user, new ResponseCallback() {
                    @Override
                    public void onResponse(ResponseItem response) {
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                            if (response.getResult() instanceof PCNetError) {
                                PCSDK.runCallback(() -> callback.error((PCNetError) response.getResult()));
                            } else if (response.getResult() instanceof PCAbstractError) {
                                Logger.logError("PCNetworkInteractorV3", "Network request was not performed: " + (((PCAbstractError) response.getResult()).getMessage()));
                                PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
                            }
                        } else {
                            PCSDK.runCallback(() -> callback.success((String[]) response.getResult()));
                        }
                    }

                    @Override
                    public void onTaskCreated(PCTask task) {
                        PCSDK.runCallback(() -> callback.onTaskCreated(task));
                    }
                });
    }

    @Override
    public void getTransactionBinaryData(final PCUser user, final PCTransaction transaction, final PCGetTransactionBinaryDataCallback callback) {
        Bundle data = new Bundle();

        binaryDataCallback = callback;
        request(new Request(Request.RequestEnum.METHOD_GET_BINARY_DATA_V3, transaction.getTransactionId()), PCNetworkInteractor.TYPE_REQUEST.POST, data,
                PCSDK.getInstance().deviceInfo, user, new ResponseCallback() {
                    @Override
                    public void onResponse(ResponseItem response) {
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                            binaryDataCallback = null;
                            if (response.getResult() instanceof PCNetError) {
                                PCSDK.runCallback(() -> callback.error(null, (PCNetError) response.getResult()));
                            } else if (response.getResult() instanceof PCError) {
                                PCSDK.runCallback(() -> callback.error((PCError) response.getResult(), null));
                            }
                        } else {
                            // The file result from the response is attached to the same
                            // PCTransaction the caller passed in, and that object is what success
                            // returns.
                            transaction.storedBinaryData = response.getFileResult();
                            binaryDataCallback = null;
                            PCSDK.runCallback(() -> callback.success(transaction));
                        }
                    }

                    @Override
                    public void onTaskCreated(PCTask task) {
                        PCSDK.runCallback(() -> callback.onTaskCreated(task));
                    }
                });
    }

    @Override
    public void autoconfirm(PCUser user, String transactionId, String gibSid, String signature, PCGeneralCallback callback) {
        Bundle data = new Bundle();

        if (gibSid != null && !gibSid.isEmpty()) {
            Bundle scoringSettings = new Bundle();
            Bundle gibSb = new Bundle();
            gibSb.putString("session_id", gibSid);
            scoringSettings.putBundle("gib_sb", gibSb);
            data.putBundle("scoring_settings", scoringSettings);
        }
        data.putString("signature", signature);
        request(new Request(Request.RequestEnum.METHOD_AUTOCONFIRM_TRANSACTION_V3, transactionId), PCNetworkInteractor.TYPE_REQUEST.POST, data,
                PCSDK.getInstance().deviceInfo, user, new ResponseCallback() {
                    @Override
                    public void onResponse(ResponseItem response) {
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                            if (response.getResult() instanceof PCNetError) {
                                PCSDK.runCallback(() -> callback.error(null, (PCNetError) response.getResult()));
                            } else if (response.getResult() instanceof PCError) {
                                PCSDK.runCallback(() -> callback.error((PCError) response.getResult(), null));
                            }
                        } else {
                            PCSDK.runCallback(() -> PCSDK.runCallback(callback::success));
                        }
                    }

                    @Override
                    public void onTaskCreated(PCTask task) {
                        PCSDK.runCallback(() -> callback.onTaskCreated(task));
                    }
                });
    }

    @Override
    public void confirmTransaction(final PCUser user, String transactionId, PCConfirmation confirmation, PCExtendedAuth extAuth, String gibSid, final PCGeneralCallback callback) {
        Bundle data = new Bundle();
        data.putString("confirm_code", confirmation.getConfirmCode());
        data.putString("signature", confirmation.getSignature());
        Bundle extendedCheck = new Bundle();
        extendedCheck.putString("template_type", extAuth.getAuthMethod().getValue());
        extendedCheck.putString("authorize_data", extAuth.getAuthorizeData(user.type));
        data.putBundle("extended_check", extendedCheck);

        if (gibSid != null && !gibSid.isEmpty()) {
            Bundle scoringSettings = new Bundle();
            Bundle gibSb = new Bundle();
            gibSb.putString("session_id", gibSid);
            scoringSettings.putBundle("gib_sb", gibSb);
            data.putBundle("scoring_settings", scoringSettings);
        }

        request(new Request(Request.RequestEnum.METHOD_CONFIRM_TRANSACTION_V3, transactionId), PCNetworkInteractor.TYPE_REQUEST.POST, data,
                PCSDK.getInstance().deviceInfo, user, new ResponseCallback() {
                    @Override
                    public void onResponse(ResponseItem response) {
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                            if (response.getResult() instanceof PCNetError) {
                                PCSDK.runCallback(() -> callback.error(null, (PCNetError) response.getResult()));
                            } else if (response.getResult() instanceof PCError) {
                                PCSDK.runCallback(() -> callback.error((PCError) response.getResult(), null));
                            }
                        } else {
                            PCSDK.runCallback(callback::success);
                        }
                    }

                    @Override
                    public void onTaskCreated(PCTask task) {
                        PCSDK.runCallback(() -> callback.onTaskCreated(task));
                    }
                });
    }

    @Override
    public void getUserRestoreMethods(final PCUser user, final PCRestoreMethodsCallback callback) {
        Bundle data = new Bundle();
        request(new Request(Request.RequestEnum.METHOD_GET_TEMPLATES_V3), PCNetworkInteractor.TYPE_REQUEST.GET, data, PCSDK.getInstance().deviceInfo, user, new ResponseCallback() {
            @Override
            public void onResponse(ResponseItem response) {
                if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                    PCSDK.runCallback(callback::onTaskCancelled);
                } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                    if (response.getResult() instanceof PCNetError) {
                        PCSDK.runCallback(() -> callback.error(null, (PCNetError) response.getResult()));
                    } else if (response.getResult() instanceof PCError) {
                        PCSDK.runCallback(() -> callback.error((PCError) response.getResult(), null));
                    }
                } else {
                    PCSDK.runCallback(() -> callback.success(PCUser.ExtendedAuthMethods.fromValue(response.getResult().toString())));
                }
            }

            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.runCallback(() -> callback.onTaskCreated(task));
            }
        });
    }

    @Override
    public void getScoringSettings(PCUser user, final PCGetScoringSettingsCallback callback) {
        Bundle data = new Bundle();
        request(new Request(Request.RequestEnum.METHOD_GET_SCORING_SETTINGS), PCNetworkInteractor.TYPE_REQUEST.POST, data,
                PCSDK.getInstance().deviceInfo, user, new ResponseCallback() {
                    @Override
                    public void onResponse(ResponseItem response) {
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                            if (response.getResult() instanceof PCNetError) {
                                PCSDK.runCallback(() -> callback.error(null, (PCNetError) response.getResult()));
                            } else if (response.getResult() instanceof PCError) {
                                PCSDK.runCallback(() -> callback.error((PCError) response.getResult(), null));
                            }
                        } else {
                            PCSDK.runCallback(() -> callback.success((ScoringSettings) response.getResult()));
                        }
                    }

                    @Override
                    public void onTaskCreated(PCTask task) {
                        PCSDK.runCallback(() -> callback.onTaskCreated(task));
                    }
                });
    }

    @Override
    public void registerExtAuthTemplate(final PCUser user, PCExtendedAuth extendedAuth, final PCNetCallback callback) {
        Bundle data = new Bundle();
        if (extendedAuth.getAuthorizeData(user.type) == null) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
        } else {
            data.putString("template_type", extendedAuth.getAuthMethod().getValue());
            data.putString("template_value", extendedAuth.getAuthorizeData(user.type));
            request(new Request(Request.RequestEnum.METHOD_REMOTE_TEMPLATES_V3), PCNetworkInteractor.TYPE_REQUEST.POST, data, PCSDK.getInstance().deviceInfo, user, new ResponseCallback() {
                @Override
                public void onResponse(ResponseItem response) {
                    if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                        PCSDK.runCallback(callback::onTaskCancelled);
                    } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                        if (response.getResult() instanceof PCNetError) {
                            PCSDK.runCallback(() -> callback.error((PCNetError) response.getResult()));
                        } else if (response.getResult() instanceof PCAbstractError) {
                            Logger.logError("PCNetworkInteractorV3", "Network request was not performed: " + (((PCAbstractError) response.getResult()).getMessage()));
                            PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
                        }
                    } else {
                        PCSDK.runCallback((callback::success));
                    }
                }

                @Override
                public void onTaskCreated(PCTask task) {
                    PCSDK.runCallback(() -> callback.onTaskCreated(task));
                }
            });
        }
    }

    @Override
    public void requestLoginTransactionId(PCLogin loginData, final PCLogin.TransactionIdCallback callback) {
        try {
            Bundle data = new Bundle();
            data.putString("sessionId", loginData.getSessionId());
            data.putString("userId", loginData.getUser().getUserId());
            request(new Request(Request.RequestEnum.METHOD_LOQ_GET_TRANSACTION_ID_V3, loginData.getLoqUrl()), PCNetworkInteractor.TYPE_REQUEST.POST, data,
                    PCSDK.getInstance().deviceInfo, null, new ResponseCallback() {
                @Override
                public void onResponse(ResponseItem response) {
                    if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                        PCSDK.runCallback(callback::onTaskCancelled);
                    } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                        if (response.getResult() instanceof PCNetError) {
                            PCSDK.runCallback(() -> callback.error(null, (PCNetError) response.getResult()));
                        } else if (response.getResult() instanceof PCError) {
                            PCSDK.runCallback(() -> callback.error((PCError) response.getResult(), null));
                        }
                    } else {
                        // A success whose transaction id is null or empty is turned into a PCError
                        // with code 29 instead of being passed on.
                        String transactionId = (String) response.getResult();
                        if (transactionId == null || transactionId.isEmpty()) {
                            PCSDK.runCallback(() -> callback.error(new PCError(29), null));
                        } else {
                            PCSDK.runCallback(() -> callback.success(transactionId));
                        }
                    }
                }

                @Override
                public void onTaskCreated(PCTask task) {
                    PCSDK.runCallback(() -> callback.onTaskCreated(task));
                }
            });
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCNetworkInteractorV3", "Cannot get ID of login transaction", e);
            PCSDK.runCallback(() -> callback.error(new PCError(7), null));
        }
    }
}
