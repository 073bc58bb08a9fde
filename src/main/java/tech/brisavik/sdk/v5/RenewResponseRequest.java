/*
 * Applies the request chain to the renew response. salt, hmac and signature are kept here while
 * InteractionManager looks up the interactor. onInteractor then hands this object and the
 * interactor to RenewResponseLicenseCallback, which continues once the license check ends.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Holds the arguments of sending the renew response until the interactor is known, then runs the
 * license check with RenewResponseLicenseCallback. A detection failure is posted to callback via
 * PCSDK.runCallback.
 */
class RenewResponseRequest implements InteractionManager.InteractorCallback {
    final InteractionManager interactionManager;
    final PCUser user;
    final String salt;
    final String hmac;
    final String signature;
    final InteractionManager.CredentialsDataCallback callback;

    RenewResponseRequest(InteractionManager interactionManager, PCUser user, String salt, String hmac, String signature, InteractionManager.CredentialsDataCallback callback) {
        this.interactionManager = interactionManager;
        this.user = user;
        this.salt = salt;
        this.hmac = hmac;
        this.signature = signature;
        this.callback = callback;
    }

    @Override
    public void onInteractor(PCNetworkInteractor interactor) {
        interactionManager.checkLicenseAsync(interactor, user, new RenewResponseLicenseCallback(this, interactor));
    }

    @Override
    public void error(PCNetError error) {
        // CredentialsDataCallback.error gets null as its first argument, so only the PCNetError of
        // the failed lookup reaches the caller.
        PCSDK.runCallback(() -> callback.error(null, error));
    }
}
