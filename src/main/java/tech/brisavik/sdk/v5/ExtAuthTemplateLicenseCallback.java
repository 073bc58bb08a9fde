/*
 * Registers the user's extended-authentication template with the interactor once the license check
 * succeeds. When the check fails, the PCNetCallback from the request receives the error via
 * PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class ExtAuthTemplateLicenseCallback implements InteractionManager.LicenseCallback {
    final PCNetworkInteractor interactor;
    final ExtAuthTemplateRequest request;

    ExtAuthTemplateLicenseCallback(ExtAuthTemplateRequest request, PCNetworkInteractor interactor) {
        this.request = request;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.registerExtAuthTemplate(request.user, request.extAuth, request.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCNetCallback callback = request.callback;
        PCSDK.runCallback(() -> callback.error(error));
    }
}
