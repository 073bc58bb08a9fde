/*
 * Sets new credentials once the request may go on: onSuccess sends the request's user and
 * credentials to the interactor's setCredentials with the caller's callback, and error hands the
 * failure to it through PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

class SetCredentialsCallback implements InteractionManager.LicenseCallback {
    final SetCredentialsRequest owner;
    final PCNetworkInteractor interactor;

    SetCredentialsCallback(SetCredentialsRequest owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.setCredentials(owner.user, owner.credentials, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runCallback(() -> owner.callback.error(error));
    }
}
