/*
 * Continues registration of the auto-sign public key: onSuccess asks the interactor to register it
 * for the request's user with the caller's callback, and error hands the failure to that callback
 * through PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

class RegisterAutoSignCallback implements InteractionManager.LicenseCallback {
    final RegisterAutoSignKeyRequest owner;
    final PCNetworkInteractor interactor;

    RegisterAutoSignCallback(RegisterAutoSignKeyRequest owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.registerAutoSignPublicKey(owner.user, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runCallback(() -> owner.callback.error(error));
    }
}
