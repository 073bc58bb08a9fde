/*
 * Continues a transaction list request: onSuccess forwards the user and the caller's callback to
 * the interactor's getTransactionList, and error hands the failure to that callback through
 * PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

class GetTransactionListCallback implements InteractionManager.LicenseCallback {
    final TransactionListRequest owner;
    final PCNetworkInteractor interactor;

    GetTransactionListCallback(TransactionListRequest owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.getTransactionList(owner.user, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runCallback(() -> owner.callback.error(error));
    }
}
