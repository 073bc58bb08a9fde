/*
 * Defers fetching the operations list until a network interactor is known, then starts the license
 * check with this object and that interactor.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCListOperationsCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Holds the arguments of fetching the operations list until the interactor is known, then runs the
 * license check with OperationsListLicenseCallback. A detection failure is posted to callback via
 * PCSDK.runCallback.
 */
class OperationsListRequest implements InteractionManager.InteractorCallback {
    final InteractionManager interactionManager;
    final PCUser user;
    final PCListOperationsCallback callback;

    OperationsListRequest(InteractionManager interactionManager, PCUser user, PCListOperationsCallback callback) {
        this.interactionManager = interactionManager;
        this.user = user;
        this.callback = callback;
    }

    @Override
    public void onInteractor(PCNetworkInteractor interactor) {
        interactionManager.checkLicenseAsync(interactor, user, new OperationsListLicenseCallback(this, interactor));
    }

    @Override
    public void error(PCNetError error) {
        // A failure to obtain an interactor ends the chain here, before any license check.
        PCSDK.runCallback(() -> callback.error(error));
    }
}
