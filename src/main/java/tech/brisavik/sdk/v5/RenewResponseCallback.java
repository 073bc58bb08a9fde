/*
 * Continues a renewal response: onSuccess sends the request's user, salt, hmac and signature to
 * the interactor with the caller's callback, and error passes the failure through
 * PCSDK.runCallback with null in the first error slot.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

class RenewResponseCallback implements InteractionManager.LicenseCallback {
    final RenewResponseRequest owner;
    final PCNetworkInteractor interactor;

    RenewResponseCallback(RenewResponseRequest owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.renewResponse(owner.user, owner.salt, owner.hmac, owner.signature, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runCallback(() -> owner.callback.error(null, error));
    }
}
