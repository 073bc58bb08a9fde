/*
 * Reports the outcome of the post-restore activation to the caller's restore callback that
 * RestoreActivationCallback holds.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCActivateCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetError;

class UserActivationCallback implements PCActivateCallback {

    final PCUser user;
    final RestoreActivationCallback restoreCallback;

    UserActivationCallback(RestoreActivationCallback restoreCallback, PCUser user) {
        this.restoreCallback = restoreCallback;
        this.user = user;
    }

    @Override
    public void success() {
        PCSDK.runCallback(() -> restoreCallback.callback.success(user));
    }

    @Override
    public void error(PCAbstractError abstractError) {
        // The error is split by type: a PCError goes in the first argument, and anything else is
        // cast to PCNetError and goes in the second. A null error fails the instanceof test, and
        // the caller receives error(null, null).
        if (abstractError instanceof PCError) {
            PCError error = (PCError) abstractError;
            PCSDK.runCallback(() -> restoreCallback.callback.error(error, null));
        } else {
            PCNetError error = (PCNetError) abstractError;
            PCSDK.runCallback(() -> restoreCallback.callback.error(null, error));
        }
    }

}
