/*
 * Continues a challenge renewal: onSuccess asks the interactor to renew the challenge for the
 * request's user with the caller's callback, and error passes the failure through
 * PCSDK.runCallback with null in the first slot.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

class RenewChallengeCallback implements InteractionManager.LicenseCallback {
    final RenewChallengeRequest owner;
    final PCNetworkInteractor interactor;

    RenewChallengeCallback(RenewChallengeRequest owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.renewChallenge(owner.user, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runCallback(() -> owner.callback.error(null, error));
    }
}
