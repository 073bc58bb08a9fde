/*
 * Renews the user's authentication challenge once the license check passes. A license failure is
 * reported to the request's DataCallback with a null PCError and the network error.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

class RenewChallengeLicenseCallback implements InteractionManager.LicenseCallback {
    final PCNetworkInteractor interactor;
    final RenewChallengeRequest request;

    RenewChallengeLicenseCallback(RenewChallengeRequest request, PCNetworkInteractor interactor) {
        this.request = request;
        this.interactor = interactor;
    }
    @Override
    public void onSuccess() {
        interactor.renewChallenge(request.user, request.callback);
    }

    @Override
    public void error(PCNetError error) {
        InteractionManager.DataCallback callback = request.callback;
        PCSDK.runCallback(() -> callback.error(null, error));
    }

}
