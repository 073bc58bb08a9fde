/*
 * Fetches a transaction's binary data after a successful license check, forwarding the request's
 * user, transaction and callback to the interactor. A license failure goes to the same callback in
 * its network-error slot.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCGetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class BinaryDataLicenseCallback implements InteractionManager.LicenseCallback {
    final PCNetworkInteractor interactor;
    final BinaryDataRequest request;

    BinaryDataLicenseCallback(BinaryDataRequest request, PCNetworkInteractor interactor) {
        this.request = request;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.getTransactionBinaryData(request.user, request.transaction, request.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCGetTransactionBinaryDataCallback callback = request.callback;
        // The first argument stays null because only a PCNetError is available at this point.
        PCSDK.runCallback(() -> callback.error(null, error));
    }
}
