/*
 * Declines a transaction once the license check succeeds, using the transaction id and declination
 * from the stored request. A license failure is delivered to the caller's PCGeneralCallback
 * through PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class DeclineTransactionLicenseCallback implements InteractionManager.LicenseCallback {
    final PCNetworkInteractor interactor;
    final DeclineTransactionRequest request;

    DeclineTransactionLicenseCallback(DeclineTransactionRequest request, PCNetworkInteractor interactor) {
        this.request = request;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        // A DeclineTransactionCallback wrapping this object receives the interactor's result in
        // place of the caller's callback.
        interactor.declineTransaction(request.user, request.transactionId, request.declination, new DeclineTransactionCallback(this));
    }

    @Override
    public void error(PCNetError error) {
        PCGeneralCallback callback = request.callback;
        PCSDK.runCallback(() -> callback.error(null, error));
    }
}
