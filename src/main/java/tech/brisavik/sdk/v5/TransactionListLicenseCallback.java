/*
 * Requests the user's transaction list once the license check has passed. A license failure
 * reaches the request's PCListTransactionsCallback through PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCListTransactionsCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class TransactionListLicenseCallback implements InteractionManager.LicenseCallback {
    final PCNetworkInteractor interactor;
    final TransactionListRequest request;

    TransactionListLicenseCallback(TransactionListRequest request, PCNetworkInteractor interactor) {
        this.request = request;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.getTransactionList(request.user, request.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCListTransactionsCallback callback = request.callback;
        PCSDK.runCallback(() -> callback.error(error));
    }
}
