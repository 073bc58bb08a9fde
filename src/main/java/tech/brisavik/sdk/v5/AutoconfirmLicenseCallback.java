/*
 * Sends an autoconfirm for a transaction after a successful license check, passing the user,
 * transaction id, gibSid and signature from the stored request to the interactor. If the license
 * check fails, the request's PCGeneralCallback gets the error.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class AutoconfirmLicenseCallback implements InteractionManager.LicenseCallback {
    final PCNetworkInteractor interactor;
    final AutoconfirmRequest request;

    AutoconfirmLicenseCallback(AutoconfirmRequest request, PCNetworkInteractor interactor) {
        this.request = request;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.autoconfirm(request.user, request.transactionId, request.gibSid, request.signature, request.callback);
    }


    @Override
    public void error(PCNetError error) {
        PCGeneralCallback callback = request.callback;
        // The PCError slot is left null because the only failure here is the network error from
        // the license step.
        PCSDK.runCallback(() -> callback.error(null, error));
    }
}
