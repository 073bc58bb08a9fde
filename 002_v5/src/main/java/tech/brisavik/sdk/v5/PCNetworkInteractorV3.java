/*
 * Version-3 network interactor for the SDK: it reports 3 as both API and JSON request version and
 * re-implements the network operations against the *_V3 endpoints. Each method builds an Android
 * Bundle of parameters and hands it to the inherited request method together with a Request
 * endpoint, an HTTP verb, the DeviceInfo singleton and the user, with a lambda that receives the
 * response item. Every callback lambda below branches on RequestFail, casting the result to
 * PCNetError on failure and to the type the endpoint yields on success. Registration and the
 * autosign key change the user's key pair, flags or push token, commit those changes through
 * PCUsersManager only on success, and clear a newly generated key on failure. The binary data
 * download also keeps its callback in an inherited field while its request runs.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback;
import tech.brisavik.sdk.v5.utils.PCListTransactionsCallback;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRestoreMethodsCallback;

/**
 * Builds on PCNetworkInteractorV2 and passes the URL and context straight to it, so request
 * plumbing, logging (i, d, e) and the binaryDataCallback field come from the parent.
 */
class PCNetworkInteractorV3 extends PCNetworkInteractorV2 {
    PCNetworkInteractorV3(String apiUrl, Context context) {
        super(apiUrl, context);
    }

    /**
     * Both version getters return 3, matching the V3 endpoint constants used throughout this
     * class.
     */
    @Override
    public int getApiVersion() {
        return 3;
    }

    @Override
    public int getJsonRequestVersion() {
        return 3;
    }

    @Override
    public void registerUser(@NonNull final PCUser user, @Nullable String pushToken, @NonNull final PCNetCallback listener) {
        Bundle params = new Bundle();

        // Each added flag records which part went into the request, so the callback commits or
        // rolls back exactly those parts.
        boolean fingerPrintAdded = false;
        if (user.isWithFingerPrint() && !user.isFingerPrintSet) {
            fingerPrintAdded = true;
            params.putString("device_fingerprint", PCUsersManager.getFingerPrint());
        }

        boolean pushIdAdded = false;
        if (pushToken != null && !pushToken.isEmpty()) {
            // A null registered token counts as different, so the push address goes out at least
            // once; a token equal to the stored one apart from letter case is not resent.
            if (user.getRegisteredPushToken() == null || !user.getRegisteredPushToken().equalsIgnoreCase(pushToken)) {
                pushIdAdded = true;
                Bundle pushParams = new Bundle();
                pushParams.putString("device_type", "Android");
                pushParams.putString("device_push_id", pushToken);
                pushParams.putString("app_id", PCSDK.getInstance().getContext().getPackageName());
                params.putBundle("push_address", pushParams);
            }
        }

        boolean publicKeyAdded = false;
        // A key pair is generated only when the user has no public key; generation result 0
        // together with a non-null key is taken as success, and otherwise the request proceeds
        // without a public_key entry.
        if (user.publicKey == null) {
            i("Generating keypair");
            int generateResult = user.generateKeyPair(PCUser.PCTypeGenerate.ECDSA);
            i("Done with result " + generateResult);
            if (generateResult == 0 && user.publicKey != null) {
                publicKeyAdded = true;
                params.putString("public_key", ByteConverter.byteToHex(user.publicKey));
            }
        }

        // Effectively final copies are needed because the response lambda captures them.
        final boolean finalFingerPrintAdded = fingerPrintAdded;
        final boolean finalPushIdAdded = pushIdAdded;
        final boolean finalPublicKeyAdded = publicKeyAdded;
        request(new Request(Request.RequestEnum.METHOD_REGISTER), TYPE_REQUEST.PATCH, params, DeviceInfo.getInstance(), user, item -> {
            if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) { // Failed
                // Clearing the key pair generated for this call means a later registration
                // generates and sends a new one instead of keeping a key the server rejected.
                if (finalPublicKeyAdded) {
                    user.clearKeyPair(PCUser.PCTypeGenerate.ECDSA);
                }
                listener.error((PCNetError) item.getResult());
            } else { // success
                // The user is stored with the new key only when it has a systemId and a valid
                // password handle; the handle's key value becomes the String argument to store,
                // and the store result is only logged.
                if (finalPublicKeyAdded && user.systemId != null && HandleHelper.hasValidHandle(user.handlePassword)) {
                    int store = PCUsersManager.store(user, null, new String(HandleHelper.getKeyValueByHandle(user.handlePassword)));
                    PCError error = new PCError(store);
                    d("Tried to store user, result: " + error.getMessage());
                }
                // Fingerprint flags and the push token change only after the server accepts, so
                // after a failure the same parts are sent again on the next call.
                if (finalFingerPrintAdded) {
                    user.keyFlags = UserFlags.setWithFingerPrint(user.keyFlags, true);
                    user.isFingerPrintSet = true;
                }
                if (finalPushIdAdded) {
                    user.registeredPushToken = pushToken;
                }
                // The user is updated on every success, even when no part was added.
                PCUsersManager.update(user);
                listener.success();
            }
        });
    }

    @Override
    public void getTransactionList(@NonNull PCUser user, @NonNull PCListTransactionsCallback callback) {
        Bundle params = new Bundle();

        request(new Request(Request.RequestEnum.METHOD_GET_TRANSACTIONS_V3), TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), user, item -> {
            if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) { // Failed
                callback.error((PCNetError) item.getResult());
            } else { // success
                callback.success(((String[])item.getResult()));
            }
        });
    }

    @Override
    public void getTransactionData(@NonNull PCUser user, @NonNull String transactionId, @NonNull PCGetTransactionCallback callback) {
        Bundle params = new Bundle();

        // The transaction id both selects the endpoint and is written back onto the parsed
        // transaction, whose dataType is derived from its binary data URL and text before it is
        // handed on.
        request(new Request(Request.RequestEnum.METHOD_GET_TRANSACTION_DATA_V3, transactionId), TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), user, item -> {
            if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) { // Failed
                callback.error((PCNetError) item.getResult());
            } else { // success
                PCTransaction transaction = ((PCTransaction) item.getResult());
                transaction.transactionId = transactionId;
                transaction.dataType = Utilities.checkingTypeTransaction(transaction.binaryDataUrl, transaction.transactionText);
                callback.success(transaction);
            }
        });
    }

    @Override
    public void confirmTransaction(@NonNull PCUser user, @NonNull String transactionId, @NonNull PCConfirmation confirmation, @Nullable String sessionId, @NonNull PCNetCallback callback) {

        Bundle params = new Bundle();
        params.putString("confirm_code", confirmation.getConfirmCode());
        params.putString("signature", confirmation.getSignature());

        // A null or empty session id omits scoring_settings entirely; otherwise it nests as
        // scoring_settings.gib_sb.session_id, the same shape used by autoconfirm and the extended
        // confirm.
        if (sessionId != null && !sessionId.isEmpty()) {
            Bundle scoringSettings = new Bundle();
            Bundle sessionParams = new Bundle();
            sessionParams.putString("session_id", sessionId);
            scoringSettings.putBundle("gib_sb", sessionParams);
            params.putBundle("scoring_settings", scoringSettings);
        }

        request(new Request(Request.RequestEnum.METHOD_CONFIRM_TRANSACTION_V3, transactionId), TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), user, item -> {
            if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) { // Failed
                callback.error((PCNetError) item.getResult());
            } else { // Success
                callback.success();
            }
        });
    }

    @Override
    public void declineTransaction(@NonNull PCUser user, @NonNull String transactionId, @NonNull PCDeclination declination, @NonNull PCNetCallback callback) {

        Bundle params = new Bundle();
        params.putString("decline_reason", declination.getDeclineReason());
        params.putString("decline_code", declination.getDeclineCode());

        request(new Request(Request.RequestEnum.METHOD_DECLINE_TRANSACTION_V3, transactionId), TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), user, item -> {
            if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) { // Failed
                callback.error((PCNetError) item.getResult());
            } else { // Success
                callback.success();
            }
        });
    }

    @Override
    public void sendEvent(@NonNull PCUser user, @NonNull PCEvent event, @NonNull PCNetCallback listener) {
        Bundle params = new Bundle();
        params.putString("event_type", event.type.getEventType());

        // For KeyDeleted, event.pushId only decides whether push fields are sent; the
        // device_push_id value comes from the user's registered push token.
        if (event.type == PCEvent.Type.KeyDeleted && event.pushId != null) {
            params.putString("device_type", "Android");
            params.putString("device_push_id", user.getRegisteredPushToken());
            params.putString("app_id", PCSDK.getInstance().getContext().getPackageName());
        } else if (event.type == PCEvent.Type.HighRiskAppsDetected && event.highRiskApps != null) {
            try {
                ArrayList<String> apps = new ArrayList<>();
                for (String packageName : event.highRiskApps.keySet()) {
                    String appName = event.highRiskApps.get(packageName);
                    JSONObject app = new JSONObject();
                    app.put("packageName", packageName);
                    app.put("appName", appName);

                    apps.add(app.toString());
                }

                Bundle deviceParams = new Bundle();
                deviceParams.putStringArrayList("highRiskApps", apps);
                params.putBundle("device", deviceParams);
            } catch (Exception e) {
                this.e("Caught unexpected exception", e);
            }
        }

        request(new Request(Request.RequestEnum.METHOD_EVENT_V3), TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), user, item -> {
            if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) { // Failed
                listener.error((PCNetError) item.getResult());
            } else { // Success
                listener.success();
            }
        });
    }

    @Override
    public void registerAutoSignPublicKey(PCUser user, PCNetCallback callback) {
        Bundle params = new Bundle();
        if (user.publicAutoSignKey == null) {
            i("    Generating keypair");
            int generateResult = user.generateKeyPair(PCUser.PCTypeGenerate.AUTOSIGN);
            i("    Done with result " + generateResult);
            if (generateResult != 0) {
                PCNetError error = new PCNetError(3);
                callback.error(error);
                return;
            }
            params.putString("autosign_public_key", ByteConverter.byteToHex(user.publicAutoSignKey));
        }

        request(new Request(Request.RequestEnum.METHOD_REGISTER_AUTOSIGN_PUBLIC_KEY), TYPE_REQUEST.PATCH, params, DeviceInfo.getInstance(), user, item -> {
            if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) {
                // On failure the autosign key pair is cleared, so the next call generates a new
                // one.
                user.clearKeyPair(PCUser.PCTypeGenerate.AUTOSIGN);
                callback.error((PCNetError) item.getResult());
            } else {
                // The user is persisted after the server accepts the autosign key.
                PCUsersManager.store(user, null, null);
                callback.success();
            }
        });
    }

    @Override
    public void getAutoSignTransactionList(@NonNull PCUser user, final @NonNull PCListTransactionsCallback callback) {
        Bundle params = new Bundle();

        request(new Request(Request.RequestEnum.METHOD_GET_AUTOCONFIRM_TRANSACTIONS_V3), TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), user, item -> {
            if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) { // Failed
                callback.error((PCNetError) item.getResult());
            } else { // Success
                callback.success(((String[])item.getResult()));
            }
        });
    }

    @Override
    public void getTransactionBinaryData(@NonNull PCUser user, @NonNull PCTransaction transaction, @NonNull PCGetTransactionBinaryDataCallback binaryDataCallback) {
        Bundle params = new Bundle();

        this.binaryDataCallback = binaryDataCallback;
        request(new Request(Request.RequestEnum.METHOD_GET_BINARY_DATA_V3, transaction.getTransactionId()), TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), user, item -> {
            if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) { // Failed
                this.binaryDataCallback = null;
                binaryDataCallback.error(null, (PCNetError) item.getResult());
            } else {
                // The downloaded file result is stored on the passed transaction object itself,
                // which is then returned through the callback.
                transaction.storedBinaryData = item.getFileResult();
                this.binaryDataCallback = null;
                binaryDataCallback.success(transaction);
            }
        });
    }

    @Override
    public void autoconfirm(@NonNull PCUser user, @NonNull String transactionId, @Nullable String sessionId, @Nullable String deviceSignature, @NonNull PCNetCallback interactorCallback) {
        Bundle params = new Bundle();

        if (sessionId != null && !sessionId.isEmpty()) {
            Bundle scoringSettings = new Bundle();
            Bundle sessionParams = new Bundle();
            sessionParams.putString("session_id", sessionId);
            scoringSettings.putBundle("gib_sb", sessionParams);
            params.putBundle("scoring_settings", scoringSettings);
        }

        params.putString("signature", deviceSignature);

        request(new Request(Request.RequestEnum.METHOD_AUTOCONFIRM_TRANSACTION_V3, transactionId), TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), user, item -> {
            if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) { // Failed
                interactorCallback.error((PCNetError) item.getResult());
            } else { // Success
                interactorCallback.success();
            }
        });
    }

    @Override
    public void confirmTransaction(@NonNull PCUser user, @NonNull final String transactionId, @NonNull final PCConfirmation confirmation, @NonNull PCExtendedAuth extendedAuth, @Nullable String sessionId, @NonNull PCNetCallback callback) {
        final Bundle params = new Bundle();
        params.putString("confirm_code", confirmation.getConfirmCode());
        params.putString("signature", confirmation.getSignature());

        Bundle extendedCheck = new Bundle();
        extendedCheck.putString("template_type", extendedAuth.getMethod().getValue());
        extendedCheck.putString("authorize_data", extendedAuth.prepareAuthData());
        params.putBundle("extended_check", extendedCheck);

        if (sessionId != null && !sessionId.isEmpty()) {
            Bundle scoringSettings = new Bundle();
            Bundle sessionParams = new Bundle();
            sessionParams.putString("session_id", sessionId);
            scoringSettings.putBundle("gib_sb", sessionParams);
            params.putBundle("scoring_settings", scoringSettings);
        }

        request(new Request(Request.RequestEnum.METHOD_CONFIRM_TRANSACTION_V3, transactionId), TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), user, item -> {
            if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) { // Failed
                callback.error((PCNetError) item.getResult());
            } else { // Success
                callback.success();
            }
        });
    }

    @Override
    public void getUserRestoreMethods(@NonNull PCUser user, @NonNull PCRestoreMethodsCallback extendedCallback) {
        Bundle params = new Bundle();

        request(new Request(Request.RequestEnum.METHOD_GET_TEMPLATES_V3), TYPE_REQUEST.GET, params, DeviceInfo.getInstance(), user, item -> {
            if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) {
                extendedCallback.error(((PCNetError) item.getResult()));
            } else {
                extendedCallback.success(PCUser.ExtendedAuthMethods.getExtendedAuthMethods(item.getResult().toString()));
            }
        });
    }

    @Override
    public void getScoringSettings(@NonNull PCUser user, final @NonNull PCAutoSigner.GetScoringSettingsCallback callback) {
        Bundle params = new Bundle();

        request(new Request(Request.RequestEnum.METHOD_GET_SCORING_SETTINGS), TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), user, item -> {
            if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) {
                callback.error((PCNetError) item.getResult());
            } else {
                callback.success((ScoringSettings) item.getResult());
            }
        });


    }

    @Override
    public void registerExtAuthTemplate(@NonNull PCUser user, @NonNull PCExtendedAuth extendedAuth, @NonNull PCNetCallback callback) {
        Bundle params = new Bundle();
        if (extendedAuth.prepareAuthData() == null) {
            PCNetError error = new PCNetError(3);
            callback.error(error);
        } else {
            params.putString("template_type", extendedAuth.getMethod().getValue());
            params.putString("template_value", extendedAuth.prepareAuthData());

            request(new Request(Request.RequestEnum.METHOD_REMOTE_TEMPLATES_V3), TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), user,
                    item -> {
                        if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) {
                            callback.error((PCNetError) item.getResult());
                        } else {
                            callback.success();
                        }
                    });
        }
    }

    @Override
    public void renewChallenge(@NonNull PCUser user, @NonNull PCInteractionManager.PCRenewChallengeCallback callback) {
        Bundle params = new Bundle();

        request(new Request(Request.RequestEnum.METHOD_KEY_RENEW_CHALLENGE_V3),
                TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), user, item -> {
                    if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) {
                        callback.error(((PCNetError) item.getResult()));
                    } else {
                        callback.success(((PCKeyChallenge) item.getResult()));
                    }
                });
    }

    @Override
    public void renewResponse(@NonNull PCUser user, @Nullable String salt, @Nullable String hmac, @Nullable String signature, @NonNull PCInteractionManager.PCRenewResponseCallback callback) {
        Bundle params = new Bundle();
        params.putString("salt", salt);
        params.putString("hmac", hmac);
        params.putString("signature", signature);

        request(new Request(Request.RequestEnum.METHOD_KEY_RENEW_RESPONSE_V3), TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), user, item -> {
            if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) {
                callback.error(((PCNetError) item.getResult()));
            } else {
                callback.success((PCUser) item.getResult());
            }
        });
    }

    @Override
    public void requestLoginTransactionId(@NonNull PCLogin login, @NonNull PCLogin.GetLoginTransactionIdCallback callback) {
        try {
            Bundle params = new Bundle();
            params.putString("sessionId", login.getSessionId());
            params.putString("userId", login.getUserToLogin().getUserId());
            request(
                    new Request(Request.RequestEnum.METHOD_LOQ_GET_TRANSACTION_ID_V3, login.getLoqUrl()),
                    PCNetworkInteractor.TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), null, item -> {
                        if (item.getResponse() == ResponseItem.ResponseEnum.RequestFail) {
                            callback.error(null, ((PCNetError) item.getResult()));
                        } else {
                            String transactionId = ((String)item.getResult());
                            // A null or empty transaction id in a successful response is reported
                            // as PCError(29), with the network error slot left null.
                            if (transactionId != null && !transactionId.isEmpty()) {
                                callback.success(transactionId);
                            } else {
                                callback.error(new PCError(29), null);
                            }
                        }
                    }
            );
        } catch (Exception e) {
            // Any exception while building or dispatching the request is reported as PCError(7);
            // the callback's error always carries exactly one of PCError or PCNetError, the other
            // null.
            e.printStackTrace();
            callback.error(new PCError(7), null);
        }
    }
}
