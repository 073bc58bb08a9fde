/*
 * After a successful license check, re-registers the user with the new public key and its
 * signature from the request. A license failure reaches the caller's PCRegisterCallback through
 * PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;

class RenewRegisterLicenseCallback implements InteractionManager.LicenseCallback {
    final PCNetworkInteractor interactor;
    final RenewRegisterRequest request;

    RenewRegisterLicenseCallback(RenewRegisterRequest request, PCNetworkInteractor interactor) {
        this.request = request;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.renewRegister(request.user, request.publicKey, request.publicKeySignature, request.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCRegisterCallback callback = request.callback;
        PCSDK.runCallback(() -> callback.error(error));
    }

}
