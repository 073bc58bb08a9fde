/*
 * Continues an automatic transaction confirmation. onSuccess forwards the request's user,
 * transaction id, gibSid and signature to the interactor's autoconfirm with the caller's callback,
 * and error passes the failure to PCSDK.runCallback with null in the first slot.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

class AutoConfirmCallback implements InteractionManager.LicenseCallback {
    final AutoconfirmRequest owner;
    final PCNetworkInteractor interactor;

    AutoConfirmCallback(AutoconfirmRequest owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.autoconfirm(owner.user, owner.transactionId, owner.gibSid, owner.signature, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runCallback(() -> owner.callback.error(null, error));
    }
}
