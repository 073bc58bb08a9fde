/*
 * Ends a renewal once both symmetric and asymmetric keys have been stored. On success it hands the
 * renewed user to the PCRenewCallback given to renew. Any store error goes to that same callback.
 * Both outcomes are delivered through PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;
import tech.brisavik.sdk.v5.utils.PCStoreCallback;

class AsymRenewCallback implements PCStoreCallback {

    final AsymStoreCallback asymStep;

    AsymRenewCallback(AsymStoreCallback asymStep) {
        this.asymStep = asymStep;
    }

    @Override
    public void success() {
        Logger.logInfo(PCUsersManager.TAG, " -- Symmetric and asymmetric keys renewed successfully");
        // The renew callback is reached by walking back through the callbacks held by each earlier
        // step.
        PCRenewCallback finalCallback = asymStep.activateCallback.submitCallback.requestCallback.callback;
        PCUser newUser = asymStep.activateCallback.user;
        PCSDK.runCallback(() -> finalCallback.success(newUser));
    }

    @Override
    public void error(PCAbstractError error) {
        PCSDK.runCallback(() -> asymStep.activateCallback.submitCallback.requestCallback.callback.error(error));
    }

}
