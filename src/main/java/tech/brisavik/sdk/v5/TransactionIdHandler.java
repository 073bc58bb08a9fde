/*
 * Second step of the login transaction fetch. When an id arrives, it loads that transaction for
 * the request's user through PCTransactionsManager and continues in TransactionLoadCallback;
 * errors go straight to the original caller.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetError;

class TransactionIdHandler implements PCLogin.TransactionIdCallback {

    @NonNull
    final LoginTransactionRequest request;

    TransactionIdHandler(@NonNull LoginTransactionRequest request) {
        this.request = request;
    }

    @Override
    public void error(PCError error, PCNetError netError) {
        PCSDK.runCallback(() -> request.callback.error(error, netError));
    }

    @Override
    public void success(String transactionId) {
        PCTransactionsManager.getTransaction(request.user, transactionId, new TransactionLoadCallback(this));
    }
}
