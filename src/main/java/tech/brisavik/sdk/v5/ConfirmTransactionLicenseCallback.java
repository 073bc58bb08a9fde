/*
 * Confirms a transaction using the variant that carries extended authentication. On license
 * success it calls confirmTransaction with the user, transaction id, confirmation, extAuth and
 * gibSid. On license failure it reports the network error to the caller.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class ConfirmTransactionLicenseCallback implements InteractionManager.LicenseCallback {
    final PCNetworkInteractor interactor;
    final ConfirmTransactionRequest request;

    ConfirmTransactionLicenseCallback(ConfirmTransactionRequest request, PCNetworkInteractor interactor) {
        this.request = request;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        // The interactor gets a ConfirmTransactionCallback built around this object rather than
        // request.callback, so that wrapper can reach both the request and the interactor.
        interactor.confirmTransaction(request.user, request.transactionId, request.confirmation, request.extAuth, request.gibSid, new ConfirmTransactionCallback(this));
    }

    @Override
    public void error(PCNetError error) {
        PCGeneralCallback callback = request.callback;
        PCSDK.runCallback(() -> callback.error(null, error));
    }
}
