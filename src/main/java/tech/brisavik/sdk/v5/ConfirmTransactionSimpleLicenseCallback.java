/*
 * Confirms a transaction without extended authentication. The five-argument confirmTransaction
 * overload runs after the license check, and a license failure reaches the request's
 * PCGeneralCallback with a null PCError slot.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class ConfirmTransactionSimpleLicenseCallback implements InteractionManager.LicenseCallback {
    final PCNetworkInteractor interactor;
    final ConfirmTransactionSimpleRequest request;

    ConfirmTransactionSimpleLicenseCallback(ConfirmTransactionSimpleRequest request, PCNetworkInteractor interactor) {
        this.request = request;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        // Results go through a ConfirmTransactionSimpleCallback built around this object, not
        // directly to request.callback.
        interactor.confirmTransaction(request.user, request.transactionId, request.confirmation, request.gibSid, new ConfirmTransactionSimpleCallback(this));
    }

    @Override
    public void error(PCNetError error) {
        PCGeneralCallback callback = request.callback;
        PCSDK.runCallback(() -> callback.error(null, error));
    }
}
