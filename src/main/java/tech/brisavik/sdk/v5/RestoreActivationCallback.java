/*
 * Forwards a finished server restore into user activation, and passes restore errors straight to
 * the caller's callback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRestoreCallback;

class RestoreActivationCallback implements PCRestoreCallback {
    final PCRestoreCallback callback;

    RestoreActivationCallback(PCRestoreCallback callback) {
        this.callback = callback;
    }

    @Override
    public void success(PCUser user) {
        // Success is not reported here. Activation runs with the user's own userId, and
        // UserActivationCallback reports the final result.
        PCUsersManager.activate(user, user.userId, new UserActivationCallback(this, user));
    }

    @Override
    public void error(PCError error, PCNetError netErrorResult) {
        PCSDK.runCallback(() -> callback.error(error, netErrorResult));
    }
}
