/*
 * Requests the user's operations list once the license check succeeds. When it fails, the
 * request's PCListOperationsCallback gets the error.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCListOperationsCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class OperationsListLicenseCallback implements InteractionManager.LicenseCallback {
    final PCNetworkInteractor interactor;
    final OperationsListRequest request;

    OperationsListLicenseCallback(OperationsListRequest request, PCNetworkInteractor interactor) {
        this.request = request;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.getOperationsList(request.user, request.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCListOperationsCallback callback = request.callback;
        PCSDK.runCallback(() -> callback.error(error));
    }
}
