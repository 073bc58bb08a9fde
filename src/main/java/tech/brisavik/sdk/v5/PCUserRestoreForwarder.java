package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRestoreCallback;

/**
 * Restore forwarder wraps the real restore callback in order to get a notification
 * when the corresponding successful restoring finishes, to start activating the user
 * automatically.
 */
class PCUserRestoreForwarder implements PCRestoreCallback {

    final PCRestoreCallback callback;

    PCUserRestoreForwarder(PCRestoreCallback callback) {
        this.callback = callback;
    }

    /**
     * Success is not forwarded here. The caller's success comes from PCActivationForwarder once
     * activation ends, and an activation failure reaches the caller as an error.
     */
    @Override
    public void success(PCUser user) {
        // start activation of the restored user instance right after the success
        PCUsersManager.activate(user, user.userId, new PCActivationForwarder(this, user));
    }

    @Override
    public void error(PCError error, PCNetError netError) {
        // Restore errors skip activation and go straight to the caller.
        PCSDK.runCallback(() -> callback.error(error, netError));
    }
}
