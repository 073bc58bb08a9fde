/*
 * Sends new credentials for the user to the interactor once the license check succeeds. When it
 * fails, the request's PCCredentialsCallback receives the network error through PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCCredentialsCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class SetCredentialsLicenseCallback implements InteractionManager.LicenseCallback {
    final PCNetworkInteractor interactor;
    final SetCredentialsRequest request;

    SetCredentialsLicenseCallback(SetCredentialsRequest request, PCNetworkInteractor interactor) {
        this.request = request;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.setCredentials(request.user, request.credentials, request.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCCredentialsCallback callback = request.callback;
        PCSDK.runCallback(() -> callback.error(error));
    }
}
