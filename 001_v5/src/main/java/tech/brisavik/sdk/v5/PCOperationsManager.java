/*
 * Exposes static entry points that fetch a user's operation list or a single operation through the
 * SDK event sender, confirm or decline an operation's transactions, and build an operation from
 * JSON. Processing runs in three stages. First, argument checks report numbered PCError codes on
 * the callback thread. Next, a background thread hands the transactions to a keys processor and
 * waits on a latch for one result per transaction. Finally, the locally successful results are
 * submitted online and merged with the local failures. The shorter processOperation overloads fill
 * in the regular keys processor and a null extended authorization, then delegate to the full form.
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

/**
 *  Allows you to get and process a list of operations
 */
public class PCOperationsManager {

    /**
     * Get operations list for specified user existing on given Server
     * @param user User whose operations are requested
     * @param callback Callback for notification of processing results
     */
    public static void getOperationList (@NonNull PCUser user, @NonNull PCListOperationsCallback callback) {
        Logger.debug(PCOperationsManager.class.getSimpleName(), "   --- getOperationsList");

        // No work is done here; the outcome reaches the callback from the event sender.
        PCSDK.getInstance().eventSender.loadOperationList(user, callback);
    }

    /**
     * Get operation with specified id from operations list for specified user existing on given Server
     * @param user User whose operation is requested
     * @param operationId ID of operation to retrieve
     * @param callback Callback for notification of processing results
     */
    public static void getOperation (@NonNull PCUser user, @NonNull String operationId, @NonNull PCGetOperationCallback callback) {
        Logger.debug(PCOperationsManager.class.getSimpleName(), "   --- getOperation::operationId = " + operationId);

        // Like the list call, it only forwards the request, so any validation of the id happens in
        // the event sender.
        PCSDK.getInstance().eventSender.loadOperation(user, operationId, callback);
    }

    /**
     * Method initiates processing of operation with transactions
     * @param user User the operation belongs to
     * @param operation Operation with transactions
     * @param transactionsToConfirm Transactions expected to be confirmed
     * @param transactionsToDecline Transactions expected to be declined
     * @param callback Callback for notification of processing results
     */
    public static void processOperation(@NonNull PCUser user, @NonNull PCOperation operation,
                               @Nullable List<PCTransaction> transactionsToConfirm,
                               @Nullable List<PCTransaction> transactionsToDecline,
                               @NonNull PCProcessOperationCallback callback) {

        // The PCRegularKeysProcessor singleton is the default when the caller supplies no
        // processor.
        processOperation(user, operation, transactionsToConfirm, transactionsToDecline, PCRegularKeysProcessor.getInstance(), callback);
    }

    /**
     * Method initiates processing of operation with transactions supplying call to arbitrary PCKeysProcessor implementation
     *
     * @param user User the operation belongs to
     * @param operation Operation with transactions
     * @param transactionsToConfirm Transactions expected to be confirmed
     * @param transactionsToDecline Transactions expected to be declined
     * @param keysProcessor PCKeysProcessor used to process transactions
     * @param callback Callback for notification of processing results
     */
    public static void processOperation(@NonNull PCUser user, @NonNull PCOperation operation,
                                        @Nullable List<PCTransaction> transactionsToConfirm,
                                        @Nullable List<PCTransaction> transactionsToDecline,
                                        @NonNull PCKeysProcessor keysProcessor,
                                        @NonNull PCProcessOperationCallback callback) {
        // Passing null extended authorization skips the authData check and sends no extra
        // authorization with the online request.
        processOperation(user, operation, transactionsToConfirm, transactionsToDecline, keysProcessor, null, callback);
    }

    /**
     * Method initiates processing of operation with transactions supplying call to arbitrary PCKeysProcessor implementation and specify extra authorization layer
     * @param user User the operation belongs to
     * @param operation Operation with transactions
     * @param transactionsToConfirm Transactions expected to be confirmed
     * @param transactionsToDecline Transactions expected to be declined
     * @param keysProcessor PCKeysProcessor used to process transactions
     * @param extAuth Extended authorization, may be null
     * @param callback Callback for notification of processing results
     */
    public static void processOperation(@NonNull PCUser user, @NonNull PCOperation operation,
                                        @Nullable List<PCTransaction> transactionsToConfirm,
                                        @Nullable List<PCTransaction> transactionsToDecline,
                                        @NonNull PCKeysProcessor keysProcessor,
                                        @Nullable PCExtendedAuth extAuth,
                                        @NonNull PCProcessOperationCallback callback) {
        Logger.info(PCOperationsManager.class.getSimpleName(), "Processing operation with ID " + operation.operationId + "(with ExtAuth: " + (extAuth != null));

        // An extended authorization object without authData is rejected with error 18 before any
        // other check. Even this early failure is delivered through runOnCallbackThread rather
        // than synchronously.
        if (extAuth != null && extAuth.authData == null) {
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(18)));
            return;
        }

        // The validation block is skipped in two shortcut cases. One is when the confirm list is
        // the very same object as operation.transactions (reference comparison, not equals) and
        // the decline list is null or empty. The other is the mirror case with the two lists
        // swapped. For example, confirming operation.transactions with a null decline list
        // processes every transaction with no membership checks.
        if ((transactionsToConfirm != operation.transactions || (transactionsToDecline != null && !transactionsToDecline.isEmpty())) &&
                (transactionsToDecline != operation.transactions || (transactionsToConfirm != null && !transactionsToConfirm.isEmpty()))) {

            // Having nothing to confirm and nothing to decline is error 36.
            if (
                    (transactionsToConfirm == null || transactionsToConfirm.isEmpty()) &&
                            (transactionsToDecline == null || transactionsToDecline.isEmpty())
                    ) {
                PCSDK.runOnCallbackThread(() -> callback.error(new PCError(36)));
                return;
            }

            // Membership uses List.contains, so PCTransaction equality decides it. Any transaction
            // not in the operation fails the whole call with error 35 before any processing.
            if (transactionsToConfirm != null && !transactionsToConfirm.isEmpty()) {
                for (PCTransaction t: transactionsToConfirm) {
                    if (!operation.transactions.contains(t)) {
                        PCSDK.runOnCallbackThread(() -> callback.error(new PCError(35)));
                        return;
                    }
                }
            }

            // The same membership rule applies to declined transactions, also reporting error 35.
            if (transactionsToDecline != null && !transactionsToDecline.isEmpty()) {
                for (PCTransaction t: transactionsToDecline) {
                    if (!operation.transactions.contains(t)) {
                        PCSDK.runOnCallbackThread(() -> callback.error(new PCError(35)));
                        return;
                    }
                }
            }

            // A transaction cannot be both confirmed and declined, which is error 37. The overlap
            // is only checked when both lists are non-null.
            if (transactionsToDecline != null && transactionsToConfirm != null) {
                 for (PCTransaction t: transactionsToDecline) {
                     if (transactionsToConfirm.contains(t)) {
                         PCSDK.runOnCallbackThread(() -> callback.error(new PCError(37)));
                         return;
                     }
                 }
                for (PCTransaction t: transactionsToConfirm) {
                    if (transactionsToDecline.contains(t)) {
                        PCSDK.runOnCallbackThread(() -> callback.error(new PCError(37)));
                        return;
                    }
                }
            }
        }

        // The latch wait runs on a new thread, so the caller's thread returns immediately. All
        // outcomes arrive later through the callback.
        new Thread(() -> {
            // These two lists start with local failures and become the final lists passed to
            // callback.result.
            final List<PCConfirmationResult> confirmationResults = new ArrayList<>();
            final List<PCDeclinationResult> declinationResults = new ArrayList<>();
            // These two lists hold results that succeeded locally and still await submission to
            // the server.
            final List<PCConfirmationResult> onlineConfirmations = new ArrayList<>();
            final List<PCDeclinationResult> onlineDeclinations = new ArrayList<>();
            // A null list counts as zero. For example, 2 to confirm and 1 to decline gives total
            // 3, so the latch needs three countDowns. With total 0, await returns at once.
            final int total = ((transactionsToConfirm == null) ? 0 : transactionsToConfirm.size())
                    + ((transactionsToDecline == null) ? 0 : transactionsToDecline.size());

            Logger.debug(PCOperationsManager.class.getSimpleName(), total + " transactions will be processed");

            final CountDownLatch latch = new CountDownLatch(total);
            // The one-element array lets the anonymous callback set a flag that the waiting thread
            // reads after await.
            final boolean[] finished = new boolean[1];
            finished[0] = false;

            keysProcessor.process(user, transactionsToConfirm, transactionsToDecline, new PCMultipleProcessingCallback() {
                @Override
                public void onNextConfirmationResult(PCConfirmationResult result) {
                    // A result carrying an error failed locally and goes straight into the final
                    // list with that error. Only error-free results are queued for online
                    // submission.
                    if (result.error != null) {
                        Logger.warn(PCOperationsManager.class.getSimpleName(), "No confirmation for transaction " + result.transaction.transactionId);
                        confirmationResults.add(result);
                    } else {
                        onlineConfirmations.add(result);
                    }
                    // Each result releases exactly one latch count. await returns only after total
                    // countdowns, so the processor must report each transaction once or call
                    // error.
                    latch.countDown();
                }

                @Override
                public void onNextDeclinationResult(PCDeclinationResult result) {
                    if (result.error != null) {
                        Logger.warn(PCOperationsManager.class.getSimpleName(), "No declination for transaction " + result.transaction.transactionId);
                        declinationResults.add(result);
                    } else {
                        onlineDeclinations.add(result);
                    }
                    latch.countDown();
                }

                @Override
                public void error(PCAbstractError processingError) {
                    // The flag is set before the latch is released, so the waiting thread sees the
                    // fatal state and does not send a second callback. Counting down total times
                    // drains the latch however many results already arrived; countDown on a zero
                    // latch has no effect.
                    finished[0] = true;
                    for (int i = 0; i < total; i++) {
                        latch.countDown();
                    }
                    PCSDK.runOnCallbackThread(() -> callback.error(processingError));
                }
            });

            try {
                latch.await();
                // When error already fired, nothing more is reported and any collected results are
                // discarded.
                if (!finished[0]) {
                    // This counts the transactions that succeeded locally and so must still go to
                    // the server.
                    final int onlineFinishCount = onlineConfirmations.size() + onlineDeclinations.size();
                    if (onlineFinishCount != 0) {
                        Logger.debug(PCOperationsManager.class.getSimpleName(), onlineFinishCount + " transactions will be processed online");

                        // Only the locally successful results are sent online, together with the
                        // extended authorization. The server's answer decides between a result
                        // callback and an error callback.
                        PCSDK.getInstance().eventSender.processOnline(user, operation, onlineConfirmations, onlineDeclinations, extAuth,  new PCProcessOperationCallback() {
                            @Override
                            public void result(PCOperation operation, List<PCConfirmationResult> confirmationResult, List<PCDeclinationResult> declinationResult) {
                                // Server results are appended after the local failures. The caller
                                // therefore gets one combined list per kind.
                                confirmationResults.addAll(confirmationResult);
                                declinationResults.addAll(declinationResult);
                                PCSDK.runOnCallbackThread(() -> callback.result(operation, confirmationResults, declinationResults));
                            }

                            @Override
                            public void error(PCAbstractError error) {
                                // If every transaction went online, meaning none failed locally,
                                // the online error becomes a whole-call error. Otherwise each
                                // pending result is stamped with that error and a partial result
                                // is returned, so local failures still reach the caller. For
                                // example, with total 3 where 1 failed locally and 2 failed
                                // online, callback.result receives three entries, all carrying
                                // errors.
                                if (onlineFinishCount == total) {
                                    PCSDK.runOnCallbackThread(() -> callback.error(error));
                                } else {
                                    for (PCConfirmationResult onlineConfirmation: onlineConfirmations) {
                                        onlineConfirmation.error = error;
                                    }
                                    for (PCDeclinationResult onlineDeclination: onlineDeclinations) {
                                        onlineDeclination.error = error;
                                    }
                                    confirmationResults.addAll(onlineConfirmations);
                                    declinationResults.addAll(onlineDeclinations);
                                    PCSDK.runOnCallbackThread(() -> callback.result(operation, confirmationResults, declinationResults));
                                }
                            }
                        });
                    } else {
                        Logger.debug(PCOperationsManager.class.getSimpleName(), "Nothing to process online");
                        // Every transaction failed locally, or total was 0, so the result holds
                        // only local failures. No network call is made.
                        PCSDK.runOnCallbackThread(() -> callback.result(operation, confirmationResults, declinationResults));
                    }
                } else {
                    Logger.warn(PCOperationsManager.class.getSimpleName(), "Already finished with fatal error");
                }
            } catch (InterruptedException e) {
                Logger.error(PCOperationsManager.class.getSimpleName(), "Thread interrupted while waiting results", e);
                // An interrupted wait is reported as PCNetError 12, even though no network call
                // may have been made.
                PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(12)));
            }
        }).start();
    }

    /**
     * Retrieves the operation from given JSON string
     * @param operationJson JSON with operation data
     * @return Operation described by given JSON string or null if given JSON is invalid
     */
    public static PCOperation importOperation(@NonNull String operationJson) {
        // Every failure, whether a thrown RuntimeException, a JSON error or an unknown render type
        // name, falls to the catch below. The method then returns null instead of throwing.
        try {
            if (operationJson == null || operationJson.isEmpty())
                throw new RuntimeException("The source operation json is null or empty");

            // The operation object is taken from the JSON via JsonHelper using the keys "answer"
            // and "operation_data".
            final JSONObject jObject = JsonHelper.extractJsonObject(operationJson, "answer","operation_data");
            Logger.debug(PCOperationsManager.class.getSimpleName(), "extracted operation json = " + jObject.toString());

            final PCOperation operation = new PCOperation();
            // extended_check is optional; without it the field keeps PCOperation's default.
            if (jObject.has("extended_check")) {
                operation.extendedCheck = jObject.getBoolean("extended_check");
            }

            // If description is present, both text and text_render_type are required. enum valueOf
            // throws on an unknown name, which makes the whole import return null.
            if (jObject.has("description")) {
                final JSONObject description = jObject.getJSONObject("description");
                operation.descriptionText = description.getString("text");
                operation.descriptionRenderType = PCRenderType.valueOf(description.getString("text_render_type"));
            }

            if (jObject.has("transactions")) {
                JSONArray transactions = jObject.getJSONArray("transactions");

                // An empty transactions array is rejected outright. This differs from a non-empty
                // array whose entries are all skipped, which is rejected after the loop.
                if (transactions.length() == 0)
                    throw new RuntimeException("Operation data contains empty transaction set");

                operation.transactions = new ArrayList<>(transactions.length());

                for (int i = 0; i < transactions.length(); i++) {
                    JSONObject transactionJson = transactions.getJSONObject(i);

                    final PCTransaction transaction = new PCTransaction();
                    // transaction_id is mandatory. Missing or JSON null fails the entire import
                    // rather than skipping that one entry.
                    if (transactionJson.has("transaction_id") && !transactionJson.isNull("transaction_id")) {
                        transaction.transactionId = transactionJson.getString("transaction_id");
                    } else {
                        throw new RuntimeException("Missing transaction id in transaction at position " + i);
                    }

                    // The snippet is optional. Its render type is read only when text exists, and
                    // defaults to raw when absent.
                    if (transactionJson.has("snippet") && !transactionJson.isNull("snippet")) {
                        JSONObject snippet = transactionJson.getJSONObject("snippet");

                        if (snippet.has("text") && !snippet.isNull("text")) {
                            transaction.snippet = snippet.getString("text");
                            if (snippet.has("text_render_type") && !snippet.isNull("text_render_type")) {
                                transaction.snippetRenderType = PCRenderType.valueOf(snippet.getString("text_render_type"));
                            } else {
                                transaction.snippetRenderType = PCRenderType.raw;
                            }
                        }
                    }

                    if (transactionJson.has("transaction_data") && !transactionJson.isNull("transaction_data")) {
                        final JSONObject jsonData = transactionJson.getJSONObject("transaction_data");

                        // binary_data_url is stored as the binary payload string as given.
                        if (jsonData.has("binary_data_url") && !jsonData.isNull("binary_data_url")) {
                            transaction.binaryPayload = jsonData.getString("binary_data_url");
                        }

                        if (jsonData.has("text") && !jsonData.isNull("text")) {
                            transaction.transactionText = jsonData.getString("text");
                        }

                        // The text render type defaults to raw when absent. An unrecognised name
                        // throws instead of defaulting.
                        if (jsonData.has("text_render_type") && !jsonData.isNull("text_render_type")) {
                            transaction.textRenderType = PCRenderType.valueOf(jsonData.getString("text_render_type"));
                        } else {
                            transaction.textRenderType = PCRenderType.raw;
                        }

                        // Transactions without any text or binary data are skipped
                        if (transaction.transactionText == null && transaction.binaryPayload == null) {
                            continue;
                        }

                        // The data type is derived from whichever of the payload and the text is
                        // set.
                        transaction.dataType = JsonHelper.detectDataType(transaction.binaryPayload, transaction.transactionText);

                    } else {
                        // A missing or null transaction_data only logs and skips that entry,
                        // unlike a missing transaction_id.
                        Logger.warn(PCOperationsManager.class.getSimpleName(), "Missing transaction data in transaction at position " + i);
                        continue;
                    }

                    // Every imported transaction is marked for Online confirmation.
                    transaction.typeConfirmation = PCTransaction.PCTypeConfirmation.Online;
                    operation.transactions.add(transaction);
                }
                // An import fails if all entries were skipped. For example, two transactions that
                // both lack transaction_data leave the list empty, and the method returns null.
                if (operation.transactions.size() == 0) {
                    throw new RuntimeException("Operation does not contain any valid transaction");
                }
            } else {
                throw new RuntimeException("No transactions passed in operation data");
            }

            if (jObject.has("app_extra") && !jObject.isNull("app_extra")) {
                // app_extra is optional and read as a string.
                operation.appExtra = jObject.getString("app_extra");
            }

            return operation;
        } catch (Exception e) {
            Logger.error(PCOperationsManager.class.getSimpleName(), "Exception caught while importing the operation", e);
        }

        return null;
    }
}
