/*
 * Forms the first step of a callback chain. InteractionManager calls either onInteractor or error
 * on this object. On success the request passes itself, with the interactor, into the license
 * callback, so the later steps read user and callback from these fields rather than from method
 * arguments.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;

/**
 * Holds the arguments of registering the auto-sign public key until the interactor is known, then
 * runs the license check with RegisterAutoSignKeyLicenseCallback. A detection failure is posted to
 * callback via PCSDK.runCallback.
 */
class RegisterAutoSignKeyRequest implements InteractionManager.InteractorCallback {
    final InteractionManager interactionManager;
    final PCUser user;
    final PCRegisterCallback callback;

    RegisterAutoSignKeyRequest(InteractionManager interactionManager, PCUser user, PCRegisterCallback callback) {
        this.interactionManager = interactionManager;
        this.user = user;
        this.callback = callback;
    }

    @Override
    public void onInteractor(PCNetworkInteractor interactor) {
        // The interactor is not stored in a field, so it reaches the license callback as a
        // constructor argument next to this request.
        interactionManager.checkLicenseAsync(interactor, user, new RegisterAutoSignKeyLicenseCallback(this, interactor));
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runCallback(() -> callback.error(error));
    }
}
