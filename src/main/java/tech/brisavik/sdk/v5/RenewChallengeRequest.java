/*
 * Applies the request chain to the renew challenge. The fields outlive the asynchronous interactor
 * lookup, and onInteractor hands this object and the interactor it found to
 * RenewChallengeLicenseCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Holds the arguments of requesting a renew challenge until the interactor is known, then runs the
 * license check with RenewChallengeLicenseCallback. A detection failure is posted to callback via
 * PCSDK.runCallback.
 */
class RenewChallengeRequest implements InteractionManager.InteractorCallback {
    final InteractionManager interactionManager;
    final PCUser user;
    final InteractionManager.DataCallback callback;

    RenewChallengeRequest(InteractionManager interactionManager, PCUser user, InteractionManager.DataCallback callback) {
        this.interactionManager = interactionManager;
        this.user = user;
        this.callback = callback;
    }

    @Override
    public void onInteractor(PCNetworkInteractor interactor) {
        interactionManager.checkLicenseAsync(interactor, user, new RenewChallengeLicenseCallback(this, interactor));
    }

    @Override
    public void error(PCNetError error) {
        // The first argument of DataCallback.error is left null; only the PCNetError of the failed
        // lookup is reported.
        PCSDK.runCallback(() -> callback.error(null, error));
    }
}
