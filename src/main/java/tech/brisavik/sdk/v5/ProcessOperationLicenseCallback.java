/*
 * Processes an operation after a successful license check, forwarding the operation, its
 * confirmation and declination lists, and extAuth from the request. A license failure is delivered
 * to the request's PCProcessOperationCallback through PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCProcessOperationCallback;

class ProcessOperationLicenseCallback implements InteractionManager.LicenseCallback {
    final PCNetworkInteractor interactor;
    final ProcessOperationRequest request;

    ProcessOperationLicenseCallback(ProcessOperationRequest request, PCNetworkInteractor interactor) {
        this.request = request;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.processOperation(request.user, request.operation, request.confirmations, request.declinations, request.extAuth, request.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCProcessOperationCallback callback = request.callback;
        PCSDK.runCallback(() -> callback.error(error));
    }
}
