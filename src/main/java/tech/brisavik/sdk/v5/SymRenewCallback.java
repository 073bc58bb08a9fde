/*
 * Reports the end of a renewal after the store logged as renewing symmetric keys. The new user
 * held by the activation callback is passed to the original PCRenewCallback, and store errors go
 * to it too, each through PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;
import tech.brisavik.sdk.v5.utils.PCStoreCallback;

class SymRenewCallback implements PCStoreCallback {

    final ActivateCallback activateCallback;

    SymRenewCallback(ActivateCallback activateCallback) {
        this.activateCallback = activateCallback;
    }

    @Override
    public void success() {
        Logger.logInfo(PCUsersManager.TAG, " -- Symmetric keys renewed successfully");
        PCRenewCallback finalCallback = activateCallback.submitCallback.requestCallback.callback;
        PCUser newUser = activateCallback.user;
        PCSDK.runCallback(() -> finalCallback.success(newUser));
    }

    @Override
    public void error(PCAbstractError error) {
        PCSDK.runCallback(() -> activateCallback.submitCallback.requestCallback.callback.error(error));
    }

}
