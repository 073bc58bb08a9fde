/*
 * Continues the renew chain after the server has accepted the new public key, replacing the old
 * user with the renewed one and sending any failure to the caller's original callback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;

/**
 * Renew step 7 when a new key pair was generated: after the server accepted the new public key,
 * replaces the old user with the renewed one. AsymRenewCallback receives the store outcome.
 */
class AsymStoreCallback implements PCRegisterCallback {

    final ActivateCallback activateCallback;

    AsymStoreCallback(ActivateCallback activateCallback) {
        this.activateCallback = activateCallback;
    }

    @Override
    public void success() {
        Logger.logInfo(PCUsersManager.TAG, " -- New public key registered");
        Logger.logInfo(PCUsersManager.TAG, " -- STEP 7. Storing renewed PCUser");
        RenewSubmitCallback submitCallback = activateCallback.submitCallback;
        // The old user comes from the request step and the renewed one from the activation step;
        // this code runs only after the key was accepted.
        PCUsersManager.replaceUserAfterRenew(submitCallback.requestCallback.user, activateCallback.user, submitCallback.request, new AsymRenewCallback(this));
    }

    @Override
    public void error(PCAbstractError error) {
        PCSDK.runCallback(() -> activateCallback.submitCallback.requestCallback.callback.error(error));
    }

}
