/*
 * Handles a user's operations. Listing and fetching an operation pass straight to the SDK's
 * interaction manager. Processing first checks the chosen transactions, then runs them through a
 * keys processor on a background thread and sends the locally successful results to the server
 * through the same interaction manager. Local failures and the server's replies are merged into
 * one confirmation list and one declination list, which go to the caller's callback. A separate
 * static parser turns an operation JSON string into a PCOperation, drops transactions that have no
 * usable data, and returns null when parsing fails.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetOperationCallback;
import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCListOperationsCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleProcessingCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCProcessOperationCallback;
import tech.brisavik.sdk.v5.utils.PCRenderType;

public class PCOperationsManager {

    private static final String TAG = "PCOperationsManager";

    /**
     * Only logs and forwards the request to the interaction manager, which delivers the list to
     * the callback.
     */
    public static void getOperationList(@NonNull PCUser user, @NonNull PCListOperationsCallback callback) {
        Logger.logInfo(TAG, "   --- getOperationsList");

        PCSDK.getInstance().interactionManager.getOperationsList(user, callback);
    }

    public static void getOperation(@NonNull PCUser user,
                                    @NonNull String operationId,
                                    @NonNull PCGetOperationCallback callback) {
        Logger.logInfo(TAG, "   --- getOperation::operationId = " + operationId);

        PCSDK.getInstance().interactionManager.getOperation(user, operationId, callback);
    }

    /**
     * Uses the shared PCRegularKeysProcessor instance as the keys processor and sends no extended
     * authentication.
     */
    public static void processOperation(@NonNull PCUser user,
                                        @NonNull PCOperation operation,
                                        @Nullable List<PCTransaction> txsToConfirm,
                                        @Nullable List<PCTransaction> txsToDecline,
                                        @NonNull PCProcessOperationCallback callback) {

        processOperation(user, operation, txsToConfirm, txsToDecline,
                PCRegularKeysProcessor.getInstance(), callback);
    }

    /**
     * Same as the full overload with extAuth set to null, so the online step runs without extended
     * authentication.
     */
    public static void processOperation(@NonNull PCUser user,
                                        @NonNull PCOperation operation,
                                        @Nullable List<PCTransaction> txsToConfirm,
                                        @Nullable List<PCTransaction> txsToDecline,
                                        @NonNull PCKeysProcessor keysProcessor,
                                        @NonNull PCProcessOperationCallback callback) {

        processOperation(user, operation, txsToConfirm, txsToDecline, keysProcessor, null, callback);
    }

    /**
     * Checks the request synchronously and reports any validation error through PCSDK.runCallback
     * before a thread is started. Past those checks, the work continues on a new thread and this
     * method returns at once.
     */
    public static void processOperation(@NonNull PCUser user,
                                        @NonNull PCOperation operation,
                                        @Nullable List<PCTransaction> txsToConfirm,
                                        @Nullable List<PCTransaction> txsToDecline,
                                        @NonNull PCKeysProcessor keysProcessor,
                                        @Nullable PCExtendedAuth extAuth,
                                        @NonNull PCProcessOperationCallback callback) {

        Logger.logDebug(TAG, "Processing operation with ID " + operation.operationId + "(with ExtAuth: " + (extAuth != null));

        // Extended authentication without authData is rejected with error 18 before either list is
        // looked at.
        if (extAuth != null && extAuth.authData == null) {
            PCSDK.runCallback(() -> callback.error(new PCError(18)));

            return;
        }

        // Passing the whole transaction set of the operation to one list needs no further validation
        if (!((txsToConfirm == operation.transactions && (txsToDecline == null || txsToDecline.isEmpty()))
                || (txsToDecline == operation.transactions && (txsToConfirm == null || txsToConfirm.isEmpty())))) {

            // When the shortcut does not apply, at least one list must be non-empty, so two null
            // or empty lists give error 36.
            if ((txsToConfirm == null || txsToConfirm.isEmpty()) && (txsToDecline == null || txsToDecline.isEmpty())) {
                PCSDK.runCallback(() -> callback.error(new PCError(36)));

                return;
            }

            // Every transaction to confirm must belong to the operation. The check uses
            // List.contains and so PCTransaction.equals, and the first one not found ends the call
            // with error 35.
            if (txsToConfirm != null && !txsToConfirm.isEmpty()) {
                for (PCTransaction transaction : txsToConfirm) {
                    if (!operation.transactions.contains(transaction)) {
                        PCSDK.runCallback(() -> callback.error(new PCError(35)));

                        return;
                    }
                }
            }

            if (txsToDecline != null && !txsToDecline.isEmpty()) {
                for (PCTransaction transaction : txsToDecline) {
                    if (!operation.transactions.contains(transaction)) {
                        PCSDK.runCallback(() -> callback.error(new PCError(35)));

                        return;
                    }
                }
            }

            // A transaction may not be both confirmed and declined, so any transaction present in
            // both lists gives error 37.
            if (txsToDecline != null && txsToConfirm != null) {
                for (PCTransaction transaction : txsToDecline) {
                    if (txsToConfirm.contains(transaction)) {
                        PCSDK.runCallback(() -> callback.error(new PCError(37)));

                        return;
                    }
                }

                for (PCTransaction transaction : txsToConfirm) {
                    if (txsToDecline.contains(transaction)) {
                        PCSDK.runCallback(() -> callback.error(new PCError(37)));

                        return;
                    }
                }
            }
        }

        // The keys processor and the online request both run on this thread, so the caller is
        // never blocked by them.
        Thread thread = new Thread(() -> {
            List<PCConfirmationResult> confirmationResults = new ArrayList<>();
            List<PCDeclinationResult> declinationResults = new ArrayList<>();

            // Results prepared locally that still have to be sent to the server
            List<PCConfirmationResult> pendingToConfirm = new ArrayList<>();
            List<PCDeclinationResult> pendingToDecline = new ArrayList<>();

            // Null lists count as zero. With 3 transactions to confirm and 1 to decline, the latch
            // starts at 4 and needs four per-transaction results, or one processor error, before
            // the thread moves on.
            int txsToConfirmCount = txsToConfirm == null ? 0 : txsToConfirm.size();
            int txsToDeclineCount = txsToDecline == null ? 0 : txsToDecline.size();

            int totalCount = txsToConfirmCount + txsToDeclineCount;

            Logger.logInfo(TAG, totalCount + " transactions will be processed");

            CountDownLatch latch = new CountDownLatch(totalCount);

            // Set when the keys processor reported a fatal error and the callback was already invoked
            final boolean[] finished = {false};

            // The processor must report each transaction once, through either the confirmation or
            // the declination callback, and each report counts the latch down once. If it reports
            // fewer, the await below never returns. Results with an error are final and go
            // straight to the caller's lists, while successful ones wait in the pending lists for
            // the server.
            keysProcessor.process(user, txsToConfirm, txsToDecline, new PCMultipleProcessingCallback() {
                @Override
                public void onNextConfirmationResult(PCConfirmationResult result) {

                    if (result.error != null) {
                        Logger.logError(TAG, "No confirmation for transaction " + result.transaction.transactionId);

                        confirmationResults.add(result);
                    } else {
                        pendingToConfirm.add(result);
                    }

                    latch.countDown();
                }

                @Override
                public void onNextDeclinationResult(PCDeclinationResult result) {
                    if (result.error != null) {
                        Logger.logError(TAG, "No declination for transaction " + result.transaction.transactionId);

                        declinationResults.add(result);
                    } else {
                        pendingToDecline.add(result);
                    }

                    latch.countDown();
                }

                @Override
                public void error(PCAbstractError error) {
                    // The flag stops the waiting thread from also delivering results after this
                    // error has reached the caller.
                    finished[0] = true;

                    // Counting down totalCount times releases the latch whatever count is left,
                    // since countDown on a latch already at zero has no effect.
                    for (int i = 0; i < totalCount; i++) {
                        latch.countDown();
                    }

                    PCSDK.runCallback(() -> callback.error(error));
                }
            });

            try {
                // Blocks until every transaction has reported or the processor has failed.
                latch.await();

                if (finished[0]) {
                    Logger.logError(TAG, "Already finished with fatal error");

                    return;
                }

                // onlineCount is the number of locally successful transactions that still have to
                // be sent.
                int onlineCount = pendingToConfirm.size() + pendingToDecline.size();

                // When every transaction already failed locally, the caller gets those failures as
                // a normal result and no server request is made.
                if (onlineCount == 0) {
                    Logger.logInfo(TAG, "Nothing to process online");

                    PCSDK.runCallback(() -> callback.result(operation, confirmationResults, declinationResults));

                } else {
                    Logger.logInfo(TAG, onlineCount + " transactions will be processed online");

                    // Only the pending results go to the server, together with extAuth. The
                    // server's results are appended after the local failures in each list.
                    PCSDK.getInstance().interactionManager.processOperation(user, operation, pendingToConfirm, pendingToDecline, extAuth,
                            new PCProcessOperationCallback() {
                                @Override
                                public void result(PCOperation operation, List<PCConfirmationResult> confirmationResultsOnline, List<PCDeclinationResult> declinationResultsOnline) {
                                    confirmationResults.addAll(confirmationResultsOnline);
                                    declinationResults.addAll(declinationResultsOnline);

                                    PCSDK.runCallback(() -> callback.result(operation, confirmationResults, declinationResults));
                                }

                                @Override
                                public void error(PCAbstractError error) {
                                    // If no transaction failed locally, a server error is passed
                                    // on as a plain error. Otherwise the error is attached to each
                                    // pending result and the mixed lists are returned. Example: 3
                                    // to confirm and 1 to decline, one confirmation fails locally,
                                    // so onlineCount is 3 and totalCount is 4; a server error then
                                    // gives a result in which all four entries carry an error.
                                    if (onlineCount == totalCount) {
                                        PCSDK.runCallback(() -> callback.error(error));
                                    } else {
                                        for (PCConfirmationResult result : pendingToConfirm) {
                                            result.error = error;
                                        }

                                        for (PCDeclinationResult result : pendingToDecline) {
                                            result.error = error;
                                        }

                                        confirmationResults.addAll(pendingToConfirm);
                                        declinationResults.addAll(pendingToDecline);

                                        PCSDK.runCallback(() -> callback.result(operation, confirmationResults, declinationResults));
                                    }
                                }
                            });
                }

            } catch (InterruptedException e) {
                Logger.logErrorWithThrowable(TAG, "Thread interrupted while waiting results", e);

                // An interrupt while waiting is reported to the caller as network error 12.
                PCSDK.runCallback(() -> callback.error(new PCNetError(12)));
            }
        });

        thread.start();
    }

    /**
     * Parses one operation from JSON, catching every exception, logging it and returning null in
     * its place, so callers must check for null. Null or empty input, malformed JSON, an unknown
     * render type name and an operation with no usable transaction all end this way.
     */
    public static PCOperation importOperation(@NonNull String json) {
        try {
            if (json == null || json.isEmpty()) {
                throw new RuntimeException("The source operation json is null or empty");
            }

            // The operation fields are read from the object that Utilities.getNestedJson returns
            // for the keys answer and operation_data.
            JSONObject rootJson = Utilities.getNestedJson(json, "answer", "operation_data");

            Logger.logInfo(TAG,  "extracted operation json = " + rootJson.toString());

            PCOperation result = new PCOperation();

            // extended_check and description are optional. A description, when present, must hold
            // both text and text_render_type, and the render type must name a PCRenderType
            // constant.
            if (rootJson.has("extended_check")) {
                result.extendedCheck = rootJson.getBoolean("extended_check");
            }

            if (rootJson.has("description")) {
                JSONObject descriptionJson = rootJson.getJSONObject("description");

                result.description = descriptionJson.getString("text");
                result.descriptionRenderType = PCRenderType.valueOf(descriptionJson.getString("text_render_type"));
            }

            if (rootJson.has("transactions")) {
                JSONArray transactionsJson = rootJson.getJSONArray("transactions");

                // An empty transaction array is rejected here, before any entry is read.
                if (transactionsJson.length() == 0) {
                    throw new RuntimeException("Operation data contains empty transaction set");
                }

                result.transactions = new ArrayList<>(transactionsJson.length());

                for (int i = 0; i < transactionsJson.length(); ++i) {
                    JSONObject transactionJson = transactionsJson.getJSONObject(i);
                    PCTransaction transaction = new PCTransaction();

                    // A missing or null transaction_id aborts the whole import instead of skipping
                    // that entry.
                    if (!transactionJson.has("transaction_id") || transactionJson.isNull("transaction_id")) {
                        throw new RuntimeException("Missing transaction id in transaction at position " + i);
                    }

                    transaction.transactionId = transactionJson.getString("transaction_id");

                    // The snippet is optional. Its render type defaults to raw only when text is
                    // present; otherwise both fields stay unset.
                    if (transactionJson.has("snippet") && !transactionJson.isNull("snippet")) {
                        JSONObject snippetJson = transactionJson.getJSONObject("snippet");

                        if (snippetJson.has("text") && !snippetJson.isNull("text")) {
                            transaction.snippet = snippetJson.getString("text");

                            if (snippetJson.has("text_render_type") && !snippetJson.isNull("text_render_type")) {
                                transaction.snippetRenderType = PCRenderType.valueOf(snippetJson.getString("text_render_type"));
                            } else {
                                transaction.snippetRenderType = PCRenderType.raw;
                            }
                        }
                    }

                    if (transactionJson.has("transaction_data") && !transactionJson.isNull("transaction_data")) {
                        JSONObject transactionDataJson = transactionJson.getJSONObject("transaction_data");

                        if (transactionDataJson.has("binary_data_url") && !transactionDataJson.isNull("binary_data_url")) {
                            transaction.binaryDataUrl = transactionDataJson.getString("binary_data_url");
                        }

                        if (transactionDataJson.has("text") && !transactionDataJson.isNull("text")) {
                            transaction.transactionText = transactionDataJson.getString("text");
                        }

                        // Unlike the snippet, text_render_type defaults to raw even when only
                        // binary_data_url is set.
                        if (transactionDataJson.has("text_render_type") && !transactionDataJson.isNull("text_render_type")) {
                            transaction.textRenderType = PCRenderType.valueOf(transactionDataJson.getString("text_render_type"));
                        } else {
                            transaction.textRenderType = PCRenderType.raw;
                        }

                        // Transactions with neither text nor binary data are skipped
                        if (transaction.transactionText == null && transaction.binaryDataUrl == null) {
                            continue;
                        }

                        // The data type is derived from the URL and the text, and every imported
                        // transaction is marked for online confirmation.
                        transaction.dataType = Utilities.getTransactionDataType(transaction.binaryDataUrl, transaction.transactionText);
                        transaction.typeConfirmation = PCTransaction.PCTypeConfirmation.Online;

                        result.transactions.add(transaction);
                    } else {
                        // Entries without transaction_data are logged and left out, so the list
                        // can end up shorter than the array.
                        Logger.logError(TAG, "Missing transaction data in transaction at position " + i);
                    }
                }

                // If every entry was skipped, the import fails even though the array was not
                // empty. For example, two entries that both lack transaction_data give a null
                // result.
                if (result.transactions.size() == 0) {
                    throw new RuntimeException("Operation does not contain any valid transaction");
                }

                // app_extra is optional and is read only after the transactions have been
                // accepted.
                if (rootJson.has("app_extra") && !rootJson.isNull("app_extra")) {
                    result.appExtra = rootJson.getString("app_extra");
                }

                return result;
            }

            // Reached only when the transactions key is absent.
            throw new RuntimeException("No transactions passed in operation data");

        } catch (Exception ex) {
            Logger.logErrorWithThrowable(TAG, "Exception caught while importing the operation", ex);
        }

        return null;
    }
}
