/*
 * Applies the request chain to re-registration. publicKey and publicKeySignature are held here
 * across the asynchronous interactor lookup, and onInteractor passes this object with the
 * interactor to RenewRegisterLicenseCallback, which runs after the license check.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;

/**
 * Holds the arguments of re-registering a public key and its signature until the interactor is
 * known, then runs the license check with RenewRegisterLicenseCallback. A detection failure is
 * posted to callback via PCSDK.runCallback.
 */
class RenewRegisterRequest implements InteractionManager.InteractorCallback {
    final InteractionManager interactionManager;
    final PCUser user;
    final String publicKey;
    final String publicKeySignature;
    final PCRegisterCallback callback;

    RenewRegisterRequest(InteractionManager interactionManager, PCUser user, String publicKey, String publicKeySignature, PCRegisterCallback callback) {
        this.interactionManager = interactionManager;
        this.user = user;
        this.publicKey = publicKey;
        this.publicKeySignature = publicKeySignature;
        this.callback = callback;
    }

    @Override
    public void onInteractor(PCNetworkInteractor interactor) {
        // The interactor is not kept in a field, so it travels to the license callback as a
        // constructor argument beside this request.
        interactionManager.checkLicenseAsync(interactor, user, new RenewRegisterLicenseCallback(this, interactor));
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runCallback(() -> callback.error(error));
    }
}
