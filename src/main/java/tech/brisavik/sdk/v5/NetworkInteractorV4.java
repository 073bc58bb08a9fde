/*
 * Implements the version-4 server calls: restoring a user key, listing and fetching operations,
 * confirming or declining transactions, reading certificate status, and the key renewal calls
 * (challenge, response, register). Each method packs its inputs into a Bundle, builds a Request
 * from a V4 method enum plus any ids, and hands both to the inherited request method along with
 * the SDK-wide device info and the user. An anonymous ResponseCallback then sorts the ResponseItem
 * into cancellation, failure or success, and casts the result to the type the caller expects.
 * processOperation alone parses a raw JSON reply itself and changes the operation and result
 * objects the caller passed in.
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
 * Version 4 of the network layer. Each call builds a POST request with a Bundle of parameters.
 * Every outcome, including cancellation and task creation, is handed to PCSDK.runCallback rather
 * than invoked directly.
 */
class NetworkInteractorV4 extends NetworkInteractorV3
{
    NetworkInteractorV4(String url, Context context)
    {
        // All connection setup, including the base url and context, is left to the inherited
        // constructors.
        super(url, context);
    }

    @Override
    public int getApiVersion()
    {
        // The API version reported here is 4, while getJsonRequestVersion below reports 3, so the
        // two numbers differ for this class.
        return 4;
    }

    @Override
    public int getJsonRequestVersion()
    {
        // This value is independent of getApiVersion, so changing one does not change the other.
        return 3;
    }

    @Override
    public void restoreUser(PCUser user, final PCExtendedAuth extAuth, final PCRestoreCallback callback)
    {
        // Only this method and the three renewal calls fill the Bundle; the list, data and
        // certificate calls send it empty, relying on the Request and the user alone.
        Bundle params = new Bundle();

        Logger.logDebug("PCNetworkInteractorV4", "USER type: " + user.name);

        // The authorize data is chosen by the user's type, so the same PCExtendedAuth can yield
        // different data for different users.
        final String authData = extAuth.getAuthorizeData(user.type);

        // Without authorize data no request is sent at all. The caller gets a PCError with code 18
        // in the first error slot, null in the network slot, and the method returns.
        if (authData == null)
        {
            PCSDK.runCallback(
                    () -> callback.error(new PCError(18), null));
            return;
        }

        // The template type comes from the auth method's value and travels beside the authorize
        // data, so the server can read the data in the right format.
        params.putString("template_type", extAuth.getAuthMethod().getValue());
        params.putString("authorize_data", authData);

        // The system id and user id are passed into the Request itself, not the Bundle, so they
        // identify the key being updated.
        Request request = new Request(Request.RequestEnum.METHOD_KEY_UPDATE_V4, user.getSystemId(), user.getUserId());
        request(request, PCNetworkInteractor.TYPE_REQUEST.POST, params, PCSDK.getInstance().deviceInfo,
                user, new NetworkClient.ResponseCallback()
                {
                    @Override
                    public void onResponse(final ResponseItem response)
                    {
                        // Cancellation is checked first and ends handling, so a cancelled task
                        // never reaches the failure or success branches.
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled)
                        {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        }
                        else
                        {
                            if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail)
                            {
                                // The error callback has two slots: a PCNetError fills the second
                                // slot and a PCError fills the first, always with the other slot
                                // null.
                                if (response.getResult() instanceof PCNetError)
                                    PCSDK.runCallback(() -> callback.error(null, (PCNetError)response.getResult()));
                                else if (response.getResult() instanceof PCError)
                                    PCSDK.runCallback(() -> callback.error((PCError)response.getResult(), null));
                                // The return keeps a failed response from falling through to the
                                // success cast below.
                                return;
                            }

                            // On success the result is expected to be a PCUser, which is passed to
                            // the caller as the restored user.
                            PCSDK.runCallback(()-> callback.success((PCUser) response.getResult()));
                        }
                    }

                    @Override
                    public void onTaskCreated(PCTask task)
                    {
                        // This forwards the task handle so the caller can cancel or track the
                        // running request.
                        PCSDK.runCallback(() -> callback.onTaskCreated(task));
                    }
                });
    }


    @Override
    public void getOperationsList(PCUser user, final PCListOperationsCallback callback)
    {
        Bundle params = new Bundle();

        // The Request carries no ids here; the user passed to request is what scopes the list.
        Request request = new Request(Request.RequestEnum.METHOD_GET_OPERATIONS_V4);
        request(request, PCNetworkInteractor.TYPE_REQUEST.POST, params, PCSDK.getInstance().deviceInfo,
                user, new NetworkClient.ResponseCallback()
                {
                    @Override
                    public void onResponse(final ResponseItem response)
                    {
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled)
                        {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        }
                        else
                        {
                            if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail)
                            {
                                // A PCNetError is checked first so it reaches the caller
                                // unchanged. Any other PCAbstractError is logged and replaced by a
                                // fresh PCNetError with code 3, because this callback's error
                                // method takes only a PCNetError.
                                if (response.getResult() instanceof PCNetError)
                                {
                                    PCSDK.runCallback(() -> callback.error((PCNetError) response.getResult()));
                                }
                                else if (response.getResult() instanceof PCAbstractError)
                                {
                                    Logger.logDebug("PCNetworkInteractorV4",
                                            "Network request was not performed: " +
                                                    ((PCAbstractError)response.getResult()).getMessage());
                                    PCSDK.runCallback(
                                            () -> callback.error(new PCNetError(3)));
                                }
                                return;
                            }

                            // On success the result is expected to be a String array, handed over
                            // as the operation list.
                            PCSDK.runCallback(() -> callback.success((String[]) response.getResult()));
                        }
                    }

                    @Override
                    public void onTaskCreated(PCTask task)
                    {
                        PCSDK.runCallback(() -> callback.onTaskCreated(task));
                    }
                });
    }

    @Override
    public void getOperationData(final PCUser user, final String operationId, final PCGetOperationCallback callback)
    {
        Bundle params = new Bundle();

        // The operation id goes into the Request, not the Bundle, so the server receives it as
        // part of the method call.
        Request request = new Request(Request.RequestEnum.METHOD_GET_OPERATION_DATA_V4, operationId);
        request(request, PCNetworkInteractor.TYPE_REQUEST.POST, params, PCSDK.getInstance().deviceInfo,
                user, new NetworkClient.ResponseCallback()
                {
                    @Override
                    public void onResponse(final ResponseItem response)
                    {
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled)
                        {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        }
                        else
                        {
                            if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail)
                            {
                                if (response.getResult() instanceof PCNetError)
                                    PCSDK.runCallback(() -> callback.error((PCNetError) response.getResult()));
                                else if (response.getResult() instanceof PCAbstractError)
                                {
                                    Logger.logDebug("PCNetworkInteractorV4",
                                            "Network request was not performed: " +
                                                    ((PCAbstractError)response.getResult()).getMessage());
                                    PCSDK.runCallback(
                                            () -> callback.error(new PCNetError(3)));
                                }
                                return;
                            }

                            // The parsed operation has its ids set from the request inputs here:
                            // the operationId argument and the user's userId and systemId. This
                            // lets later calls such as processOperation use operation.operationId
                            // without the caller setting it.
                            final PCOperation operation = (PCOperation) response.getResult();
                            operation.operationId = operationId;
                            operation.userId = user.userId;
                            operation.systemId = user.systemId;

                            // Every transaction gets the same user and system ids as its
                            // operation, so each transaction can be used on its own later.
                            for (PCTransaction transaction : operation.transactions)
                            {
                                transaction.userId = user.userId;
                                transaction.systemId = user.systemId;
                            }

                            PCSDK.runCallback(() -> callback.success(operation));
                        }
                    }

                    @Override
                    public void onTaskCreated(PCTask task)
                    {
                        PCSDK.runCallback(() -> callback.onTaskCreated(task));
                    }
                });
    }

    @Override
    public void processOperation(PCUser user, final PCOperation operation,
                                 final List confirmations,
                                 final List declinations,
                                 final PCExtendedAuth extendedAuth,
                                 final PCProcessOperationCallback callback)
    {
        // Confirmations and declinations are serialized as lists of JSON strings under the keys
        // "confirm" and "decline"; an empty list leaves its key out of the Bundle.
        Bundle params = new Bundle();

        // If building the JSON throws, the exception is logged and the request is still sent with
        // whatever keys were already added.
        try
        {
            if (confirmations.size() > 0)
            {
                ArrayList<String> confirmParams = new ArrayList<>();
                // The raw List is cast to a typed list, so each element must be a
                // PCConfirmationResult, or the loop throws and lands in the catch below.
                for (PCConfirmationResult confirm : (List<PCConfirmationResult>) confirmations)
                {
                    JSONObject confirmParam = new JSONObject();
                    confirmParam.put("transaction_id", confirm.transaction.transactionId);
                    // With no confirmation attached, the signature and confirm code are put as
                    // null. org.json's put with a null value removes the key, so those fields are
                    // then absent.
                    confirmParam.put("signature", (confirm.confirmation == null ? null :
                            confirm.confirmation.signature));
                    confirmParam.put("confirm_code", (confirm.confirmation == null ? null :
                            confirm.confirmation.confirmCode));
                    // When extended auth is given, the same template type and authorize data are
                    // nested under "extended_check" in every confirmation entry.
                    if (extendedAuth != null)
                    {
                        JSONObject extendedCheckParam = new JSONObject();
                        extendedCheckParam.put("template_type", extendedAuth.getAuthMethod().getValue());
                        extendedCheckParam.put("authorize_data", extendedAuth.getAuthorizeData(user.type));
                        confirmParam.put("extended_check", extendedCheckParam);
                    }
                    confirmParams.add(confirmParam.toString());
                }
                params.putStringArrayList("confirm", confirmParams);
            }
            if (declinations.size() > 0)
            {
                ArrayList<String> declineParams = new ArrayList<>();
                // As with confirmations, each element must be a PCDeclinationResult; only
                // transaction id, reason and code are sent, never extended auth.
                for (PCDeclinationResult decline : (List<PCDeclinationResult>) declinations)
                {
                    JSONObject declineParam = new JSONObject();
                    declineParam.put("transaction_id", decline.transaction.transactionId);
                    // A missing declination leaves the reason and code out of the JSON object,
                    // just as a missing confirmation does above.
                    declineParam.put("decline_reason", (decline.declination == null ? null :
                            decline.declination.declineReason));
                    declineParam.put("decline_code",(decline.declination == null ? null :
                            decline.declination.declineCode));
                    declineParams.add(declineParam.toString());
                }
                params.putStringArrayList("decline", declineParams);
            }
        }
        catch (Exception exc)
        {
            Logger.logErrorWithThrowable("PCNetworkInteractorV4", "Caught exception while preparing params", exc);
        }

        // The operation id comes from the operation object, so it must already be set, for example
        // by getOperationData.
        Request request = new Request(Request.RequestEnum.METHOD_PROCESS_OPERATION_V4,
                operation.operationId);
        request(request, PCNetworkInteractor.TYPE_REQUEST.POST, params, PCSDK.getInstance().deviceInfo,
                user, new NetworkClient.ResponseCallback()
                {
                    @Override
                    public void onResponse(final ResponseItem response)
                    {
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled)
                        {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        }
                        else
                        {
                            if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail)
                            {
                                // Failures here are passed through as whatever PCAbstractError the
                                // client produced, with no conversion to a network error.
                                PCSDK.runCallback(()-> callback.error((PCAbstractError)response.getResult()));
                                return;
                            }

                            try
                            {
                                // On success the result is expected to be a JSONArray with one
                                // element per processed transaction; a different type makes this
                                // cast throw and ends in the parse-error callback.
                                JSONArray operations = (JSONArray) response.getResult();
                                HashMap<String, PCAbstractError> trErrors = new HashMap<>();
                                // Results are first gathered into these two collections and only
                                // applied after the whole array parses. If parsing fails partway,
                                // the operation and result lists are left as they were.
                                ArrayList<String> processedTransactions = new ArrayList<>();

                                for (int i = 0; i < operations.length(); i++)
                                {
                                    JSONObject jsonOp = operations.getJSONObject(i);
                                    // An element missing transaction_id or result, or holding null
                                    // in either, aborts the whole parse through the catch below.
                                    if (!jsonOp.has("transaction_id") || jsonOp.isNull("transaction_id") ||
                                            !jsonOp.has("result") || jsonOp.isNull("result"))
                                        throw new RuntimeException("Cannot find transaction id or results " +
                                                "for transaction");

                                    String transactionId = jsonOp.getString("transaction_id");
                                    JSONObject trResults = jsonOp.getJSONObject("result");
                                    // The result object needs both error_code and error_message,
                                    // each non-null, even when the code is 0.
                                    if (!trResults.has("error_code") || trResults.isNull("error_code") ||
                                            !trResults.has("error_message") || trResults.isNull("error_message"))
                                        throw new RuntimeException("Cannot define result for " +
                                                "transaction with id " + transactionId);

                                    int errorCode = trResults.getInt("error_code");
                                    String errorMsg = trResults.getString("error_message");
                                    // Example: for
                                    // [{"transaction_id":"t1","result":{"error_code":0,"error_message":""}},
                                    // {"transaction_id":"t2","result":{"error_code":5,"error_message":"x"}}],
                                    // t1 is added to the processed list and t2 maps to an error
                                    // carrying 5 and "x".
                                    if (errorCode == 0)
                                    {
                                        //transaction was processed successfully
                                        processedTransactions.add(transactionId);
                                    }
                                    else
                                    {
                                        // The per-transaction error is wrapped as a PCNetError
                                        // with 200 as its first argument and the server's code and
                                        // message after it.
                                        trErrors.put(transactionId,
                                                new PCNetError(200, errorCode, errorMsg));
                                    }
                                }

                                if (processedTransactions.size() > 0)
                                {
                                    // An Iterator is used so matched transactions can be removed
                                    // while the list is being walked; removing through the list
                                    // inside a for-each would throw
                                    // ConcurrentModificationException.
                                    Iterator<PCTransaction> iterator = operation.transactions.iterator();
                                    while (iterator.hasNext())
                                    {
                                        PCTransaction transaction = iterator.next();
                                        if (processedTransactions.contains(transaction.transactionId))
                                        {
                                            // Each transaction that succeeded has its binary data
                                            // deleted and is then removed from the caller's
                                            // operation, so the operation keeps only the
                                            // transactions still pending or failed.
                                            transaction.deleteBinaryData();
                                            iterator.remove();
                                        }
                                    }
                                }

                                // Errors are attached to the caller's own confirmation and
                                // declination objects by transaction id. Ids the server did not
                                // mention keep their error unchanged, and an id matching no entry
                                // is ignored.
                                for (String transactionId : trErrors.keySet())
                                {
                                    for (PCConfirmationResult concrete : (List<PCConfirmationResult>) confirmations)
                                    {
                                        if (concrete.transaction.transactionId.equals(transactionId))
                                            concrete.error = trErrors.get(transactionId);
                                    }

                                    for (PCDeclinationResult concrete : (List<PCDeclinationResult>) declinations)
                                    {
                                        if (concrete.transaction.transactionId.equals(transactionId))
                                            concrete.error = trErrors.get(transactionId);
                                    }
                                }

                                // The caller gets back the same operation and list objects it
                                // passed in, now updated, not copies.
                                PCSDK.runCallback(()-> callback.result(operation, confirmations, declinations));
                            }
                            catch (Exception exc)
                            {
                                Logger.logErrorWithThrowable("PCNetworkInteractorV4", "Caught exception while parsing result", exc);
                                // Any exception during parsing, including a cast failure or a
                                // missing key, is reported as a PCNetError with code 9.
                                PCSDK.runCallback(()-> callback.error(new PCNetError(9)));
                            }
                        }
                    }

                    @Override
                    public void onTaskCreated(PCTask task)
                    {
                        PCSDK.runCallback(() -> callback.onTaskCreated(task));
                    }
                });
    }

    @Override
    public void getCertificateInfo(PCUser user, final PCGetCertificateInfoCallback callback)
    {
        Bundle params = new Bundle();

        // No certificate id is sent; the request names only the method and relies on the user for
        // scope.
        Request request = new Request(Request.RequestEnum.METHOD_PKI_GET_CERTIFICATE_STATUS_V4);
        request(request, PCNetworkInteractor.TYPE_REQUEST.POST, params, PCSDK.getInstance().deviceInfo,
                user, new NetworkClient.ResponseCallback()
                {
                    @Override
                    public void onResponse(final ResponseItem response)
                    {
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled)
                        {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        }
                        else
                        {
                            if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail)
                            {
                                if (response.getResult() instanceof PCNetError)
                                    PCSDK.runCallback(() -> callback.error((PCNetError) response.getResult()));
                                else if (response.getResult() instanceof PCAbstractError)
                                {
                                    // As in the list call, a non-network error is logged and
                                    // turned into a PCNetError with code 3 before it reaches the
                                    // caller.
                                    Logger.logDebug("PCNetworkInteractorV4",
                                            "Network request was not performed: " +
                                                    ((PCAbstractError) response.getResult()).getMessage());
                                    PCSDK.runCallback(
                                            () -> callback.error(new PCNetError(3)));
                                }

                                return;
                            }

                            // On success the result is expected to be a PCCertificateInfo.
                            PCSDK.runCallback(() -> callback.success((PCCertificateInfo) response.getResult()));
                        }
                    }

                    @Override
                    public void onTaskCreated(PCTask task)
                    {
                        PCSDK.runCallback(() -> callback.onTaskCreated(task));
                    }
                });
    }

    /**
     * Asks for a new challenge for key renewal. The response object is passed on as AuthChallengeData.
     */
    @Override
    public void renewChallenge(PCUser user, final InteractionManager.DataCallback callback)
    {
        Bundle params = new Bundle();

        // Neither the Request nor the Bundle carries any data, so the challenge depends only on
        // the user passed to request.
        Request request = new Request(Request.RequestEnum.METHOD_KEY_RENEW_CHALLENGE_V4);
        request(request, PCNetworkInteractor.TYPE_REQUEST.POST, params, PCSDK.getInstance().deviceInfo,
                user, new NetworkClient.ResponseCallback()
                {
                    @Override
                    public void onResponse(final ResponseItem response)
                    {
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled)
                        {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        }
                        else
                        {
                            if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail)
                            {
                                // Errors are split into the two error slots by type, the same way
                                // restoreUser does it.
                                if (response.getResult() instanceof PCNetError)
                                    PCSDK.runCallback(() -> callback.error(null, (PCNetError)response.getResult()));
                                 else if (response.getResult() instanceof PCError)
                                    PCSDK.runCallback(() -> callback.error((PCError)response.getResult(), null));
                                return;
                            }
                            // A non-failing result is cast to AuthChallengeData, so any other type
                            // would throw a ClassCastException here.
                            PCSDK.runCallback(() -> callback.success((AuthChallengeData) response.getResult()));
                        }
                    }

                    @Override
                    public void onTaskCreated(PCTask task)
                    {
                        PCSDK.runCallback(() -> callback.onTaskCreated(task));
                    }
                });

    }

    @Override
    public void renewResponse(PCUser user, final String salt, final String hmac, final String signature, final InteractionManager.CredentialsDataCallback callback)
    {
        Bundle params = new Bundle();

        // The salt, hmac and signature are sent exactly as given, as plain strings; the caller
        // must compute them before calling.
        params.putString("salt", salt);
        params.putString("hmac", hmac);
        params.putString("signature", signature);

        Request request = new Request(Request.RequestEnum.METHOD_KEY_RENEW_RESPONSE_V4);
        request(request, PCNetworkInteractor.TYPE_REQUEST.POST, params, PCSDK.getInstance().deviceInfo,
                user, new NetworkClient.ResponseCallback()
                {
                    @Override
                    public void onResponse(final ResponseItem response)
                    {
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled)
                        {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        }
                        else
                        {
                            if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail)
                            {
                                // The error slots are filled by type here too: a network error
                                // goes second and a PCError goes first.
                                if (response.getResult() instanceof  PCNetError)
                                    PCSDK.runCallback(() -> callback.error(null, (PCNetError)response.getResult()));
                                 else if (response.getResult() instanceof PCError)
                                    PCSDK.runCallback(() -> callback.error((PCError)response.getResult(), null));
                                return;
                            }
                            // On success the renewed user comes back as a PCUser in the response
                            // result.
                            PCSDK.runCallback(()-> callback.success((PCUser)response.getResult()));
                        }
                    }

                    @Override
                    public void onTaskCreated(PCTask task)
                    {
                        PCSDK.runCallback(() -> callback.onTaskCreated(task));
                    }
                });

    }

    @Override
    public void renewRegister(PCUser user, final String newPublicKey, final String newPublicKeySignature,
                              final PCRegisterCallback callback)
    {
        Bundle params = new Bundle();

        // The new public key and its signature are sent as given; the caller must produce both
        // before calling.
        params.putString("public_key", newPublicKey);
        params.putString("public_key_signature", newPublicKeySignature);
        Request request = new Request(Request.RequestEnum.METHOD_KEY_RENEW_REGISTER_V4);
        request(request, PCNetworkInteractor.TYPE_REQUEST.POST, params, PCSDK.getInstance().deviceInfo,
                user, new NetworkClient.ResponseCallback()
                {
                    @Override
                    public void onResponse(final ResponseItem response)
                    {
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled)
                        {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        }
                        else
                        {
                            if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail)
                            {
                                // Failures pass through as a PCAbstractError without being split
                                // by type.
                                PCSDK.runCallback(() -> callback.error((PCAbstractError)response.getResult()));
                                return;
                            }

                            // The success callback takes no arguments, so nothing from the
                            // response body reaches the caller.
                            PCSDK.runCallback(callback::success);
                        }
                    }

                    @Override
                    public void onTaskCreated(PCTask task)
                    {
                        PCSDK.runCallback(() -> callback.onTaskCreated(task));
                    }
                });
    }
}
