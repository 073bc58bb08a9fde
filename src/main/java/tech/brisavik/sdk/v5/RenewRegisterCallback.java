/*
 * Continues renewal of a registration: onSuccess sends the request's user, public key and its
 * signature to the interactor's renewRegister with the caller's callback, and error hands the
 * failure to that callback through PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

class RenewRegisterCallback implements InteractionManager.LicenseCallback {
    final RenewRegisterRequest owner;
    final PCNetworkInteractor interactor;

    RenewRegisterCallback(RenewRegisterRequest owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.renewRegister(owner.user, owner.publicKey, owner.publicKeySignature, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runCallback(() -> owner.callback.error(error));
    }
}
