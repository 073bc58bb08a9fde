package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;
import tech.brisavik.sdk.v5.utils.PCStoreCallback;

/**
 * Final step when only symmetric keys were renewed. It reports the user from
 * RenewActivateCallback, or the store error, to the original PCRenewCallback on the callback
 * thread.
 */
class RenewSymmetricStoreCallback implements PCStoreCallback {
    final RenewActivateCallback activateCallback;

    RenewSymmetricStoreCallback(RenewActivateCallback activateCallback) {
        this.activateCallback = activateCallback;
    }

    @Override
    public void success() {
        Logger.info(PCUsersManager.class.getSimpleName(), " -- Symmetric keys renewed successfully");
        PCRenewCallback callbackF = this.activateCallback.userCallback.requestCallback.callback;
        PCUser renewedUserF = this.activateCallback.renewedUser;
        PCSDK.runOnCallbackThread(() -> callbackF.success(renewedUserF));
    }

    @Override
    public void error(PCAbstractError anError) {
        PCRenewCallback callbackF = this.activateCallback.userCallback.requestCallback.callback;
        PCSDK.runOnCallbackThread(() -> callbackF.error(anError));
    }
}
