/*
 * Relays the outcome of activating a restored user to the original restore callback held by the
 * forwarder. Success delivers the stored user, and an error is routed by its runtime type into the
 * local-error or network-error argument, with null in the other.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCActivateCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Forwarder for activation of users that have been restored
 */
class PCActivationForwarder implements PCActivateCallback {
    final PCUserRestoreForwarder forwarder;
    final PCUser user;

    PCActivationForwarder(PCUserRestoreForwarder forwarder, PCUser user) {
        this.forwarder = forwarder;
        this.user = user;
    }

    @Override
    public void success() {
        // The reported user is the one passed in at construction, since success() carries no
        // result of its own.
        PCSDK.runCallback(()-> forwarder.callback.success(user));
    }

    @Override
    public void error(PCAbstractError error) {
        if (error instanceof PCError) {
            PCSDK.runCallback(() -> forwarder.callback.error((PCError) error, null));
        } else {
            PCSDK.runCallback(() -> forwarder.callback.error(null, (PCNetError) error));
        }
    }
}
