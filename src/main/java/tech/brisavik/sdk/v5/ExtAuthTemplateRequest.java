/*
 * Defers registering an extended-auth template until a network interactor is known, then starts
 * the license check with this object, which keeps the PCExtendedAuth for the later steps.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Holds the arguments of registering an extended-auth template until the interactor is known, then
 * runs the license check with ExtAuthTemplateLicenseCallback. A detection failure is posted to
 * callback via PCSDK.runCallback.
 */
class ExtAuthTemplateRequest implements InteractionManager.InteractorCallback {
    final InteractionManager interactionManager;
    final PCUser user;
    final PCExtendedAuth extAuth;
    final PCNetCallback callback;

    ExtAuthTemplateRequest(InteractionManager interactionManager, PCUser user, PCExtendedAuth extAuth, PCNetCallback callback) {
        this.interactionManager = interactionManager;
        this.user = user;
        this.extAuth = extAuth;
        this.callback = callback;
    }

    @Override
    public void onInteractor(PCNetworkInteractor interactor) {
        interactionManager.checkLicenseAsync(interactor, user, new ExtAuthTemplateLicenseCallback(this, interactor));
    }

    @Override
    public void error(PCNetError error) {
        // A failure to obtain an interactor ends the chain here, before any license check.
        PCSDK.runCallback(() -> callback.error(error));
    }
}
