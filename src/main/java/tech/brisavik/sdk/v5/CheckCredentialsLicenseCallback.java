/*
 * After a successful license check, sends the request's credentials to the interactor's credential
 * check. The caller's PCCredentialsCallback receives the result, and a license failure reaches it
 * through PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCCredentialsCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class CheckCredentialsLicenseCallback implements InteractionManager.LicenseCallback {
    final PCNetworkInteractor interactor;
    final CheckCredentialsRequest request;

    CheckCredentialsLicenseCallback(CheckCredentialsRequest request, PCNetworkInteractor interactor) {
        this.request = request;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.checkCredentials(request.user, request.credentials, request.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCCredentialsCallback callback = request.callback;
        PCSDK.runCallback(() -> callback.error(error));
    }
}
