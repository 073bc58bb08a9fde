/*
 * Speaks version 1 of the server protocol. Each method fills a Bundle, sends it by POST through
 * request along with the device info and the user, and turns the ResponseItem into calls on the
 * caller's callback. Responses are read in one order: a cancelled task first, then a failed
 * request, and anything else counts as success. All callbacks are posted through
 * PCSDK.runCallback, and netError turns any failure that carries no PCNetError into one. Event
 * sending is refused without a request.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.os.Bundle;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback;
import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCListTransactionsCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;

/**
 * Interactor for API version 1: every method goes to the server's single JSON endpoint
 * (NetworkClient wraps the body in the version 1 envelope). The base of the V2..V7 chain.
 */
class PCNetworkInteractorV1 extends NetworkClient {

    protected PCNetworkInteractorV1(String authServerUrl, Context context) {
        super(authServerUrl, context);
    }

    @Override
    public int getApiVersion() {
        return 1;
    }

    @Override
    public int getJsonRequestVersion() {
        return 1;
    }

    /**
     * Registers the device with its fingerprint and push address; version 1 has no public keys.
     */
    @Override
    public void registerUser(PCUser user, String pushToken, PCPushServiceType serviceType, PCKeysProcessor processor, PCRegisterCallback callback) {
        Bundle data = new Bundle();
        // The same isWithFingerPrint test is passed to registerUser2 below, so that flag always
        // matches whether data holds a fingerprint.
        if (user.isWithFingerPrint()) {
            data.putString("device_fingerprint", PCUsersManager.getFingerPrint());
        }
        // A null or empty token means no push address is sent; a null service type falls back to
        // Firebase, and app_id is the host app's package name.
        if (pushToken != null && !pushToken.isEmpty()) {
            Bundle pushData = new Bundle();
            pushData.putString("device_type", (serviceType == null) ? PCPushServiceType.Firebase.value : serviceType.value);
            pushData.putString("device_push_id", pushToken);
            pushData.putString("app_id", PCSDK.getContext().getPackageName());
            data.putBundle("push_address", pushData);
        }
        // The first two flags tell registerUser2 whether a fingerprint and a push address were put
        // in data; the last two are false on this path.
        registerUser2(user, data, user.isWithFingerPrint(), pushToken != null && !pushToken.isEmpty(), false, false, callback);
    }

    @Override
    public void getTransactionList(PCUser user, PCListTransactionsCallback callback) {
        request(new Request(Request.RequestEnum.METHOD_GET_TRANSACTIONS), TYPE_REQUEST.POST, new Bundle(),
                PCSDK.getInstance().deviceInfo, user, new ResponseCallback() {
                    @Override
                    public void onResponse(ResponseItem response) {
                        // Any response type other than TaskCancelled or RequestFail is taken as
                        // success.
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                            PCSDK.runCallback(() -> callback.error(netError(response)));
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
    public void getTransactionData(PCUser user, String transactionId, PCGetTransactionCallback callback) {
        Bundle data = new Bundle();
        data.putString("transaction_id", transactionId);
        request(new Request(Request.RequestEnum.METHOD_GET_TRANSACTION_DATA), TYPE_REQUEST.POST, data,
                PCSDK.getInstance().deviceInfo, user, new ResponseCallback() {
                    @Override
                    public void onResponse(ResponseItem response) {
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                            PCSDK.runCallback(() -> callback.error(netError(response)));
                        } else {
                            // The requested id is written onto the result, and dataType is worked
                            // out from binaryDataUrl and transactionText, before the caller
                            // receives it.
                            PCTransaction t = (PCTransaction) response.getResult();
                            t.transactionId = transactionId;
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
    public void confirmTransaction(PCUser user, String transactionId, PCConfirmation confirmation, String timeStamp, PCGeneralCallback callback) {
        Bundle data = new Bundle();
        data.putString("transaction_id", transactionId);
        // The version 1 body holds just the transaction id and the confirm code.
        data.putString("confirm_code", confirmation.getConfirmCode());
        request(new Request(Request.RequestEnum.METHOD_CONFIRM_TRANSACTION), TYPE_REQUEST.POST, data,
                PCSDK.getInstance().deviceInfo, user, generalCallback(callback));
    }

    @Override
    public void declineTransaction(PCUser user, String transactionId, PCDeclination declination, PCGeneralCallback callback) {
        Bundle data = new Bundle();
        data.putString("transaction_id", transactionId);
        // Both the decline reason and the decline code come from declination.
        data.putString("decline_reason", declination.getDeclineReason());
        data.putString("decline_code", declination.getDeclineCode());
        request(new Request(Request.RequestEnum.METHOD_DECLINE_TRANSACTION), TYPE_REQUEST.POST, data,
                PCSDK.getInstance().deviceInfo, user, generalCallback(callback));
    }

    /**
     * Version 1 has no event methods.
     */
    @Override
    public void sendEvent(PCUser user, PCEvent event, PCGeneralCallback callback) {
        // No request is sent: the callback receives a null PCError and a PCNetError with code 7.
        PCSDK.runCallback(() -> callback.error(null, new PCNetError(7)));
    }

    /**
     * A failure that is not a server error is reported as PCNetError(3), as the later interactors do.
     */
    private static PCNetError netError(ResponseItem response) {
        // A PCNetError result is passed on unchanged; another PCAbstractError is logged with its
        // message and then, like a null result or one of any other type, replaced by code 3.
        if (response.getResult() instanceof PCNetError) {
            return (PCNetError) response.getResult();
        }
        if (response.getResult() instanceof PCAbstractError) {
            Logger.logError("PCNetworkInteractorV1", "Network request was not performed: " + ((PCAbstractError) response.getResult()).getMessage());
        }
        return new PCNetError(3);
    }

    private static ResponseCallback generalCallback(PCGeneralCallback callback) {
        return new ResponseCallback() {
            @Override
            public void onResponse(ResponseItem response) {
                if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                    PCSDK.runCallback(callback::onTaskCancelled);
                } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                    // A PCError result goes in the first argument with a null PCNetError; every
                    // other failure goes through netError into the second argument.
                    if (response.getResult() instanceof PCError) {
                        PCSDK.runCallback(() -> callback.error((PCError) response.getResult(), null));
                    } else {
                        PCSDK.runCallback(() -> callback.error(null, netError(response)));
                    }
                } else {
                    // Success carries no data for confirm and decline.
                    PCSDK.runCallback(callback::success);
                }
            }

            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.runCallback(() -> callback.onTaskCreated(task));
            }
        };
    }
}
