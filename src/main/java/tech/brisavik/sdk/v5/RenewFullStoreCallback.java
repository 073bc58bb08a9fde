/*
 * Last step of a renewal in which both symmetric and asymmetric keys were renewed. When the store
 * finishes, it reports either the renewed user held by the activation callback or the store error
 * to the app's original PCRenewCallback. It reaches that callback by walking back through the
 * callback chain, and reports via PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;
import tech.brisavik.sdk.v5.utils.PCStoreCallback;

class RenewFullStoreCallback implements PCStoreCallback {
    final AsymStoreCallback keyPairCallback;

    RenewFullStoreCallback(AsymStoreCallback keyPairCallback) {
        this.keyPairCallback = keyPairCallback;
    }

    @Override
    public void success() {
        Logger.logInfo(PCUsersManager.class.getSimpleName(), " -- Symmetric and asymmetric keys renewed successfully");
        PCRenewCallback callbackF = this.keyPairCallback.activateCallback.submitCallback.requestCallback.callback;
        PCUser renewedUserF = this.keyPairCallback.activateCallback.user;
        PCSDK.runCallback(() -> callbackF.success(renewedUserF));
    }

    @Override
    public void error(PCAbstractError anError) {
        PCRenewCallback callbackF = this.keyPairCallback.activateCallback.submitCallback.requestCallback.callback;
        PCSDK.runCallback(() -> callbackF.error(anError));
    }
}
