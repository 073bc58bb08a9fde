/*
 * Sends the V4 REST calls for key update, operation listing, operation details, operation
 * processing, certificate status and key renewal, each as a POST through the inherited request
 * method. Every handler follows one pattern: a TaskCancelled item goes to onTaskCancelled, a
 * RequestFail item is turned into an error callback, and anything else is cast to the type the
 * caller's callback expects. All callback calls go through PCSDK.runCallback, and onTaskCreated is
 * forwarded so the caller receives the PCTask for each request. getOperationData stamps ids onto
 * the operation it returns, and processOperation later reads operation.operationId and mutates
 * that operation and its result lists in place.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetCertificateInfoCallback;
import tech.brisavik.sdk.v5.utils.PCGetOperationCallback;
import tech.brisavik.sdk.v5.utils.PCListOperationsCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCProcessOperationCallback;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;
import tech.brisavik.sdk.v5.utils.PCRestoreCallback;

/**
 * Overrides the NetworkInteractorV3 request methods with V4 endpoints; request, Request,
 * TYPE_REQUEST and ResponseItem handling come from the superclass side.
 */
class PCNetworkInteractorV4 extends NetworkInteractorV3 {

    PCNetworkInteractorV4(String url, Context context) {
        super(url, context);
    }

    @Override
    public int getApiVersion() {
        // PCNetworkInteractorV5 overrides this to 5 but keeps the JSON request version at 3.
        return 4;
    }

    @Override
    public int getJsonRequestVersion() {
        return 3;
    }

    @Override
    public void restoreUser(final PCUser user, final PCExtendedAuth extAuth, final PCRestoreCallback callback) {
        Bundle params = new Bundle();
        Logger.logError("PCNetworkInteractorV4", "USER type: " + user.type);
        // The authorize data depends on the user's type, so the same extended auth can yield
        // different data, or none, for different users.
        String authorizeData = extAuth.getAuthorizeData(user.type);
        // When getAuthorizeData gives nothing for this user type, PCError(18) is reported and no
        // request is sent.
        if (authorizeData == null) {
            PCSDK.runCallback(() -> callback.error(new PCError(18), null));
        } else {
            // template_type carries the auth method's value and authorize_data the string just
            // obtained; both travel in the POST params Bundle.
            params.putString("template_type", extAuth.getAuthMethod().getValue());
            params.putString("authorize_data", authorizeData);
            // The request is addressed by the user's system id and user id, with the SDK's device
            // info and the user handed to request as well.
            request(new Request(Request.RequestEnum.METHOD_KEY_UPDATE_V4, user.getSystemId(), user.getUserId()), TYPE_REQUEST.POST, params, PCSDK.getInstance().deviceInfo, user, new NetworkClient.ResponseCallback() {
                @Override
                public void onResponse(ResponseItem responseItem) {
                    // Only three outcomes are told apart: cancelled, RequestFail, and everything
                    // else, which is treated as success.
                    if (responseItem.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled)
                        PCSDK.runCallback(callback::onTaskCancelled);
                    else if (responseItem.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                        // A failure result fills the matching slot of error(PCError, PCNetError)
                        // and leaves the other null; a result of any other type produces no
                        // callback at all.
                        if (responseItem.getResult() instanceof PCNetError) {
                            PCSDK.runCallback(() -> callback.error(null, (PCNetError) responseItem.getResult()));
                        } else if (responseItem.getResult() instanceof PCError) {
                            PCSDK.runCallback(() -> callback.error((PCError) responseItem.getResult(), null));
                        }
                    } else {
                        // On success the response result is cast to the PCUser handed to the
                        // caller.
                        PCSDK.runCallback(() -> callback.success((PCUser) responseItem.getResult()));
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
    public void getOperationsList(PCUser user, final PCListOperationsCallback callback) {

        // No body fields are sent; the endpoint alone, with the user and device info, defines the
        // request.
        Bundle params = new Bundle();

        request(new Request(Request.RequestEnum.METHOD_GET_OPERATIONS_V4), TYPE_REQUEST.POST, params, PCSDK.getInstance().deviceInfo, user, new NetworkClient.ResponseCallback() {
            @Override
            public void onResponse(ResponseItem responseItem) {
                if (responseItem.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled)
                    PCSDK.runCallback(callback::onTaskCancelled);
                else if (responseItem.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                    // This callback only takes PCNetError, so a network error passes through
                    // unchanged while any other PCAbstractError is logged and replaced by
                    // PCNetError(3).
                    if (responseItem.getResult() instanceof PCNetError) {
                        PCSDK.runCallback(() -> callback.error((PCNetError) responseItem.getResult()));
                    } else if (responseItem.getResult() instanceof PCAbstractError) {
                        Logger.logError("PCNetworkInteractorV4", "Network request was not performed: " + ((PCAbstractError) responseItem.getResult()).getMessage());
                        PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
                    }
                } else {
                    // The success result is cast to a String array and passed on as is.
                    String[] operations = (String[]) responseItem.getResult();
                    PCSDK.runCallback(() -> callback.success(operations));
                }
            }

            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.runCallback(() -> callback.onTaskCreated(task));
            }
        });
    }

    @Override
    public void getOperationData(PCUser user, final String operationId, final PCGetOperationCallback callback) {
        Bundle params = new Bundle();

        // The operation id selects the operation through the Request itself rather than the empty
        // params.
        request(new Request(Request.RequestEnum.METHOD_GET_OPERATION_DATA_V4, operationId), TYPE_REQUEST.POST, params, PCSDK.getInstance().deviceInfo, user, new NetworkClient.ResponseCallback() {
            @Override
            public void onResponse(ResponseItem responseItem) {
                if (responseItem.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled)
                    PCSDK.runCallback(callback::onTaskCancelled);
                else if (responseItem.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                    if (responseItem.getResult() instanceof PCNetError) {
                        PCSDK.runCallback(() -> callback.error((PCNetError) responseItem.getResult()));
                    } else if (responseItem.getResult() instanceof PCAbstractError) {
                        Logger.logError("PCNetworkInteractorV4", "Network request was not performed: " + ((PCAbstractError) responseItem.getResult()).getMessage());
                        PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
                    }
                } else {
                    // The passed operationId and the user's userId and systemId are written onto
                    // the operation and every one of its transactions, replacing whatever the
                    // parsed result held; processOperation later addresses its request by this
                    // operationId.
                    PCOperation operation = (PCOperation) responseItem.getResult();
                    operation.operationId = operationId;
                    operation.userId = user.userId;
                    operation.systemId = user.systemId;
                    for (PCTransaction transaction : operation.transactions) {
                        transaction.userId = user.userId;
                        transaction.systemId = user.systemId;
                    }
                    PCSDK.runCallback(() -> callback.success(operation));
                }
            }

            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.runCallback(() -> callback.onTaskCreated(task));
            }
        });
    }

    /**
     * Posts confirm and decline lists for operation.operationId, then applies per-transaction
     * results: accepted transactions are removed from operation.transactions and rejected ones get
     * their error set on the matching confirmation or declination result before result(...)
     * receives the mutated objects.
     */
    @Override
    public void processOperation(PCUser user, final PCOperation operation, List confirmations, List declinations, PCExtendedAuth extendedAuth, final PCProcessOperationCallback callback) {
        Bundle params = new Bundle();

        // An exception while building params is only logged and the request is still sent, so a
        // failure inside the confirm loop leaves out both the confirm and decline lists.
        try {
            // Each key is added only when its list is non-empty; with no confirmations the confirm
            // key is absent rather than empty.
            if (confirmations.size() > 0) {
                ArrayList<String> confirmJsons = new ArrayList<>();

                // The raw list elements are cast to PCConfirmationResult; an element of another
                // type throws ClassCastException, which the catch below absorbs.
                for (final Object res : confirmations) {
                    PCConfirmationResult confirmationResult = (PCConfirmationResult) res;
                    JSONObject json = new JSONObject();
                    json.put("transaction_id", confirmationResult.transaction.transactionId);
                    // When confirmation is null, signature and confirm_code are put as null, and
                    // org.json's put with a null value removes the key, so those fields are simply
                    // missing from the JSON.
                    json.put("signature", confirmationResult.confirmation == null ? null : confirmationResult.confirmation.signature);
                    json.put("confirm_code", confirmationResult.confirmation == null ? null : confirmationResult.confirmation.confirmCode);
                    // When extendedAuth is given, the same extended_check object with the method
                    // value and the authorize data for user.type is attached to every
                    // confirmation; declinations never carry it.
                    if (extendedAuth != null) {
                        JSONObject extAuthJson = new JSONObject();
                        extAuthJson.put("template_type", extendedAuth.getAuthMethod().getValue());
                        extAuthJson.put("authorize_data", extendedAuth.getAuthorizeData(user.type));
                        json.put("extended_check", extAuthJson);
                    }
                    // Each entry is serialized to a JSON string, so the Bundle holds a list of
                    // strings, not a JSON array.
                    confirmJsons.add(json.toString());
                }
                params.putStringArrayList("confirm", confirmJsons);
            }
            if (declinations.size() > 0) {
                ArrayList<String> declineJsons = new ArrayList<>();

                for (final Object res : declinations) {
                    PCDeclinationResult declinationResult = (PCDeclinationResult) res;
                    JSONObject json = new JSONObject();
                    json.put("transaction_id", declinationResult.transaction.transactionId);
                    // As with confirmations, a null declination drops decline_reason and
                    // decline_code from the JSON.
                    json.put("decline_reason", declinationResult.declination == null ? null : declinationResult.declination.declineReason);
                    json.put("decline_code", declinationResult.declination == null ? null : declinationResult.declination.declineCode);
                    declineJsons.add(json.toString());
                }
                params.putStringArrayList("decline", declineJsons);
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCNetworkInteractorV4", "Caught exception while preparing params", e);
        }

        request(new Request(Request.RequestEnum.METHOD_PROCESS_OPERATION_V4, operation.operationId), TYPE_REQUEST.POST, params, PCSDK.getInstance().deviceInfo, user, new NetworkClient.ResponseCallback() {
            @Override
            public void onResponse(ResponseItem responseItem) {
                if (responseItem.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled)
                    PCSDK.runCallback(callback::onTaskCancelled);
                else if (responseItem.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                    // This callback accepts the base error type, so the failure result is cast
                    // straight to PCAbstractError without splitting network and SDK errors.
                    PCSDK.runCallback(() -> callback.error((PCAbstractError) responseItem.getResult()));
                } else {
                    try {
                        // Each array element needs a non-null transaction_id and a result object
                        // holding both error_code and error_message, even on success; code 0 marks
                        // success, any other code becomes PCNetError(200, code, message) keyed by
                        // that id. For example, an element with transaction_id t1 and error_code 0
                        // adds t1 to the success list.
                        JSONArray transactionsResultJson = (JSONArray) responseItem.getResult();
                        HashMap<String, PCAbstractError> transactionsErrors = new HashMap<>();
                        ArrayList<String> transactionsSuccess = new ArrayList<>();
                        for (int i = 0; i < transactionsResultJson.length(); i++) {
                            JSONObject transactionsResultObj = transactionsResultJson.getJSONObject(i);
                            if (transactionsResultObj.has("transaction_id") && !transactionsResultObj.isNull("transaction_id") &&
                                    transactionsResultObj.has("result") && !transactionsResultObj.isNull("result")) {
                                String transactionId = transactionsResultObj.getString("transaction_id");
                                JSONObject resultJson = transactionsResultObj.getJSONObject("result");
                                if (resultJson.has("error_code") && !resultJson.isNull("error_code") &&
                                        resultJson.has("error_message") && !resultJson.isNull("error_message")) {
                                    int errorCode = resultJson.getInt("error_code");
                                    String errorMessage = resultJson.getString("error_message");
                                    if (errorCode == 0) {
                                        transactionsSuccess.add(transactionId);
                                    } else {
                                        transactionsErrors.put(transactionId, new PCNetError(200, errorCode, errorMessage));
                                    }
                                } else {
                                    // A missing or null field aborts the whole parse before any
                                    // transaction is removed or updated; the catch below then
                                    // reports PCNetError(9) instead of result(...).
                                    throw new RuntimeException("Cannot define result for transaction with id " + transactionId);
                                }
                            } else {
                                throw new RuntimeException("Cannot find transaction id or results for transaction");
                            }
                        }

                        // Successfully processed transactions are dropped from the operation
                        if (transactionsSuccess.size() > 0) {
                            // Iterator.remove lets matched transactions be dropped during
                            // iteration; deleteBinaryData is called on each one first.
                            Iterator<PCTransaction> transactionIterator = operation.transactions.iterator();
                            while (transactionIterator.hasNext()) {
                                PCTransaction transaction = transactionIterator.next();
                                if (transactionsSuccess.contains(transaction.transactionId)) {
                                    transaction.deleteBinaryData();
                                    transactionIterator.remove();
                                }
                            }
                        }

                        // For each failed id, every confirmation and declination whose transaction
                        // has that id receives the error, while the failed transaction itself
                        // stays in operation.transactions.
                        for (String key : transactionsErrors.keySet()) {
                            for (PCConfirmationResult confirm : (List<PCConfirmationResult>) confirmations) {
                                if (confirm.transaction.transactionId.equals(key)) {
                                    confirm.error = transactionsErrors.get(key);
                                }
                            }

                            for (PCDeclinationResult declinationResult : (List<PCDeclinationResult>) declinations) {
                                if (declinationResult.transaction.transactionId.equals(key)) {
                                    declinationResult.error = transactionsErrors.get(key);
                                }
                            }

                        }
                        // The caller gets back the same operation and list objects it passed in,
                        // now carrying the removals and errors applied above.
                        PCSDK.runCallback(() -> callback.result(operation, confirmations, declinations));
                    } catch (Exception e) {
                        Logger.logErrorWithThrowable("PCNetworkInteractorV4", "Caught exception while parsing result", e);
                        // Any parsing or casting failure in the success branch, including a result
                        // that is not a JSONArray, ends here as PCNetError(9).
                        PCSDK.runCallback(() -> callback.error(new PCNetError(9)));
                    }
                }
            }

            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.runCallback(() -> callback.onTaskCreated(task));
            }
        });
    }

    @Override
    public void getCertificateInfo(PCUser user, final PCGetCertificateInfoCallback callback) {

        Bundle params = new Bundle();

        request(new Request(Request.RequestEnum.METHOD_PKI_GET_CERTIFICATE_STATUS_V4), TYPE_REQUEST.POST, params, PCSDK.getInstance().deviceInfo, user, new NetworkClient.ResponseCallback() {
            @Override
            public void onResponse(ResponseItem responseItem) {
                if (responseItem.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled)
                    PCSDK.runCallback(callback::onTaskCancelled);
                else if (responseItem.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                    // Same error mapping as getOperationsList: a network error passes through, any
                    // other PCAbstractError is logged and reported as PCNetError(3).
                    if (responseItem.getResult() instanceof PCNetError) {
                        PCSDK.runCallback(() -> callback.error((PCNetError) responseItem.getResult()));
                    } else if (responseItem.getResult() instanceof PCAbstractError) {
                        Logger.logError("PCNetworkInteractorV4", "Network request was not performed: " + ((PCAbstractError) responseItem.getResult()).getMessage());
                        PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
                    }
                } else {
                    // The success result is cast to PCCertificateInfo for the caller.
                    PCCertificateInfo certificateInfo = (PCCertificateInfo) responseItem.getResult();
                    PCSDK.runCallback(() -> callback.success(certificateInfo));
                }
            }

            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.runCallback(() -> callback.onTaskCreated(task));
            }
        });
    }

    /**
     * Posts an empty request to the renew-challenge endpoint and returns the parsed
     * AuthChallengeData, using the two-slot error form seen in restoreUser.
     */
    @Override
    public void renewChallenge(PCUser user, final InteractionManager.DataCallback callback) {

        Bundle params = new Bundle();

        request(new Request(Request.RequestEnum.METHOD_KEY_RENEW_CHALLENGE_V4), TYPE_REQUEST.POST, params, PCSDK.getInstance().deviceInfo, user, new NetworkClient.ResponseCallback() {
            @Override
            public void onResponse(ResponseItem responseItem) {
                if (responseItem.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled)
                    PCSDK.runCallback(callback::onTaskCancelled);
                else if (responseItem.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                    if (responseItem.getResult() instanceof PCNetError) {
                        PCSDK.runCallback(() -> callback.error(null, (PCNetError) responseItem.getResult()));
                    } else if (responseItem.getResult() instanceof PCError) {
                        PCSDK.runCallback(() -> callback.error((PCError) responseItem.getResult(), null));
                    }
                } else {
                    AuthChallengeData authChallengeData = (AuthChallengeData) responseItem.getResult();
                    PCSDK.runCallback(() -> callback.success(authChallengeData));
                }
            }

            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.runCallback(() -> callback.onTaskCreated(task));
            }
        });
    }

    @Override
    public void renewResponse(PCUser user, String salt, String hmac, String signature, final InteractionManager.CredentialsDataCallback callback) {

        Bundle params = new Bundle();

        // salt, hmac and signature are sent as plain string params exactly as given by the caller.
        params.putString("salt", salt);
        params.putString("hmac", hmac);
        params.putString("signature", signature);

        request(new Request(Request.RequestEnum.METHOD_KEY_RENEW_RESPONSE_V4), TYPE_REQUEST.POST, params, PCSDK.getInstance().deviceInfo, user, new NetworkClient.ResponseCallback() {
            @Override
            public void onResponse(ResponseItem responseItem) {
                if (responseItem.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled)
                    PCSDK.runCallback(callback::onTaskCancelled);
                else if (responseItem.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                    if (responseItem.getResult() instanceof PCNetError) {
                        PCSDK.runCallback(() -> callback.error(null, (PCNetError) responseItem.getResult()));
                    } else if (responseItem.getResult() instanceof PCError) {
                        PCSDK.runCallback(() -> callback.error((PCError) responseItem.getResult(), null));
                    }
                } else {
                    // This local user shadows the method parameter, so the callback receives the
                    // PCUser parsed from the response, not the one passed in.
                    PCUser user = (PCUser) responseItem.getResult();
                    PCSDK.runCallback(() -> callback.success(user));
                }
            }

            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.runCallback(() -> callback.onTaskCreated(task));
            }
        });
    }

    @Override
    public void renewRegister(PCUser user, String newPublicKey, String newPublicKeySignature, final PCRegisterCallback callback) {
        Bundle params = new Bundle();

        // The new public key and its signature are sent as string params under public_key and
        // public_key_signature.
        params.putString("public_key", newPublicKey);
        params.putString("public_key_signature", newPublicKeySignature);

        request(new Request(Request.RequestEnum.METHOD_KEY_RENEW_REGISTER_V4), TYPE_REQUEST.POST, params, PCSDK.getInstance().deviceInfo, user, new NetworkClient.ResponseCallback() {
            @Override
            public void onResponse(ResponseItem responseItem) {
                if (responseItem.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled)
                    PCSDK.runCallback(callback::onTaskCancelled);
                else if (responseItem.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                    // Failures are cast straight to PCAbstractError; success carries no data, so
                    // callback.success takes no argument.
                    PCSDK.runCallback(() -> callback.error((PCAbstractError) responseItem.getResult()));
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

}
