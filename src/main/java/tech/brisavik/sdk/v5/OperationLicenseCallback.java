/*
 * Fetches one operation's data after a successful license check, using the request's user and
 * operation id. A license failure reaches the PCGetOperationCallback through PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCGetOperationCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class OperationLicenseCallback implements InteractionManager.LicenseCallback {
    final PCNetworkInteractor interactor;
    final OperationRequest request;

    OperationLicenseCallback(OperationRequest request, PCNetworkInteractor interactor) {
        this.request = request;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.getOperationData(request.user, request.operationId, request.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCGetOperationCallback callback = request.callback;
        PCSDK.runCallback(() -> callback.error(error));
    }
}
