/*
 * Fetches a single transaction's data after a successful license check. A license failure is
 * reported to the request's PCGetTransactionCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class TransactionDataLicenseCallback implements InteractionManager.LicenseCallback {
    final PCNetworkInteractor interactor;
    final TransactionDataRequest request;

    TransactionDataLicenseCallback(TransactionDataRequest request, PCNetworkInteractor interactor) {
        this.request = request;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        // A TransactionDataCallback built around this object receives the interactor's result in
        // place of request.callback.
        interactor.getTransactionData(request.user, request.transactionId, new TransactionDataCallback(this));
    }

    @Override
    public void error(PCNetError error) {
        PCGetTransactionCallback callback = request.callback;
        PCSDK.runCallback(() -> callback.error(error));
    }
}
