/*
 * Sends the renewal response (salt, hmac and signature from the request) once the license check
 * succeeds. On failure, the CredentialsDataCallback gets a null PCError and the network error.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

class RenewResponseLicenseCallback implements InteractionManager.LicenseCallback {
    final PCNetworkInteractor interactor;
    final RenewResponseRequest request;

    RenewResponseLicenseCallback(RenewResponseRequest request, PCNetworkInteractor interactor) {
        this.request = request;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.renewResponse(request.user, request.salt, request.hmac, request.signature, request.callback);
    }

    @Override
    public void error(PCNetError error) {
        InteractionManager.CredentialsDataCallback callback = request.callback;
        PCSDK.runCallback(() -> callback.error(null, error));
    }
}
