/*
 * Continues registration of an extended authentication template: onSuccess sends the request's
 * user and extAuth to the interactor with the caller's callback, and error hands the failure to
 * that callback through PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

class RegisterExtAuthCallback implements InteractionManager.LicenseCallback {
    final ExtAuthTemplateRequest owner;
    final PCNetworkInteractor interactor;

    RegisterExtAuthCallback(ExtAuthTemplateRequest owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.registerExtAuthTemplate(owner.user, owner.extAuth, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runCallback(() -> owner.callback.error(error));
    }
}
