/*
 * Continues a request for the auto-sign transaction list: onSuccess asks the interactor for the
 * list with the caller's callback, and error passes the failure through PCSDK.runCallback to that
 * callback's single-argument error.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

class GetAutoSignListCallback implements InteractionManager.LicenseCallback {
    final AutoSignListRequest owner;
    final PCNetworkInteractor interactor;

    GetAutoSignListCallback(AutoSignListRequest owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.getAutoSignTransactionList(owner.user, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runCallback(() -> owner.callback.error(error));
    }
}
