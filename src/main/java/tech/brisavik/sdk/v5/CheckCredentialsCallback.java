/*
 * Continues a credentials check: onSuccess sends the request's user and credentials to the
 * interactor's checkCredentials, which answers the caller's callback directly, and error hands the
 * failure to PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

class CheckCredentialsCallback implements InteractionManager.LicenseCallback {
    final CheckCredentialsRequest owner;
    final PCNetworkInteractor interactor;

    CheckCredentialsCallback(CheckCredentialsRequest owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.checkCredentials(owner.user, owner.credentials, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runCallback(() -> owner.callback.error(error));
    }
}
