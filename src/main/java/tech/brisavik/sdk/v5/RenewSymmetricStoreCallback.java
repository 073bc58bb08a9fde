package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;
import tech.brisavik.sdk.v5.utils.PCStoreCallback;

/**
 * Final step when only symmetric keys were renewed. It reports the user from
 * ActivateCallback, or the store error, to the original PCRenewCallback on the callback
 * thread.
 */
class RenewSymmetricStoreCallback implements PCStoreCallback {
    final ActivateCallback activateCallback;

    RenewSymmetricStoreCallback(ActivateCallback activateCallback) {
        this.activateCallback = activateCallback;
    }

    @Override
    public void success() {
        Logger.logInfo(PCUsersManager.class.getSimpleName(), " -- Symmetric keys renewed successfully");
        PCRenewCallback callbackF = this.activateCallback.submitCallback.requestCallback.callback;
        PCUser renewedUserF = this.activateCallback.user;
        PCSDK.runCallback(() -> callbackF.success(renewedUserF));
    }

    @Override
    public void error(PCAbstractError anError) {
        PCRenewCallback callbackF = this.activateCallback.submitCallback.requestCallback.callback;
        PCSDK.runCallback(() -> callbackF.error(anError));
    }
}
