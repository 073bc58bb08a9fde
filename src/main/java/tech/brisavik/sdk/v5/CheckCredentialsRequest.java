/*
 * Defers checking the user's credentials until a network interactor is known, then starts the
 * license check with this object, which keeps the credentials string for the step after it.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCCredentialsCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Holds the arguments of checking the user's credentials until the interactor is known, then runs
 * the license check with CheckCredentialsLicenseCallback. A detection failure is posted to callback
 * via PCSDK.runCallback.
 */
class CheckCredentialsRequest implements InteractionManager.InteractorCallback {
    final InteractionManager interactionManager;
    final PCUser user;
    final String credentials;
    final PCCredentialsCallback callback;

    CheckCredentialsRequest(InteractionManager interactionManager, PCUser user, String credentials, PCCredentialsCallback callback) {
        this.interactionManager = interactionManager;
        this.user = user;
        this.credentials = credentials;
        this.callback = callback;
    }

    @Override
    public void onInteractor(PCNetworkInteractor interactor) {
        interactionManager.checkLicenseAsync(interactor, user, new CheckCredentialsLicenseCallback(this, interactor));
    }

    @Override
    public void error(PCNetError error) {
        // A failure to obtain an interactor ends the chain here, before the credentials are sent
        // anywhere.
        PCSDK.runCallback(() -> callback.error(error));
    }
}
