/*
 * Final step of the login transaction fetch. It stores the loaded transaction in the login,
 * fetches binary data first when the transaction has any, prepares the data and reports success.
 * Each error path reaches the original caller through PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class TransactionLoadCallback implements PCGetTransactionCallback {

    @NonNull
    final TransactionIdHandler handler;

    TransactionLoadCallback(@NonNull TransactionIdHandler handler) {
        this.handler = handler;
    }

    @Override
    public void success(PCTransaction transaction) {
        // Stored before the branch, so the login holds a transaction even when the later binary
        // fetch fails.
        handler.request.login.transaction = transaction;
        if(transaction.hasBinaryData())
            PCTransactionsManager.getTransactionBinaryData(handler.request.user, transaction, new PCGetTransactionBinaryDataCallback() {
                @Override
                public void success(PCTransaction transaction) {
                    // Replaced with the transaction the binary fetch returns, which is also the
                    // one passed to success because this lambda parameter shadows the outer one.
                    handler.request.login.transaction = transaction;
                    handler.request.login.prepareTransactionData();
                    PCSDK.runCallback(() -> handler.request.callback.success(transaction));
                }

                @Override
                public void error(PCError error, PCNetError netError) {
                    PCSDK.runCallback(() -> handler.request.callback.error(error, netError));
                }
            });
        else {
            handler.request.login.prepareTransactionData();
            PCSDK.runCallback(() -> handler.request.callback.success(transaction));
        }
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runCallback(() -> handler.request.callback.error(null, error));
    }
}
