/*
 * Registers the user's auto-sign public key once the license check succeeds. On failure, the
 * request's PCRegisterCallback receives the network error via PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;

class RegisterAutoSignKeyLicenseCallback implements InteractionManager.LicenseCallback {
    final PCNetworkInteractor interactor;
    final RegisterAutoSignKeyRequest request;

    RegisterAutoSignKeyLicenseCallback(RegisterAutoSignKeyRequest request, PCNetworkInteractor interactor) {
        this.request = request;
        this.interactor = interactor;
    }
    @Override
    public void onSuccess() {
        interactor.registerAutoSignPublicKey(request.user, request.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCRegisterCallback callback = request.callback;
        PCSDK.runCallback(() -> callback.error(error));
    }
}
