/*
 * Defers fetching one operation until a network interactor is known, then starts the license check
 * with this object, which keeps operationId for the steps after it.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCGetOperationCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Holds the arguments of fetching one operation until the interactor is known, then runs the
 * license check with OperationLicenseCallback. A detection failure is posted to callback via
 * PCSDK.runCallback.
 */
class OperationRequest implements InteractionManager.InteractorCallback {
    final InteractionManager interactionManager;
    final PCUser user;
    final String operationId;
    final PCGetOperationCallback callback;

    OperationRequest(InteractionManager interactionManager, PCUser user, String operationId, PCGetOperationCallback callback) {
        this.interactionManager = interactionManager;
        this.user = user;
        this.operationId = operationId;
        this.callback = callback;
    }

    @Override
    public void onInteractor(PCNetworkInteractor interactor) {
        interactionManager.checkLicenseAsync(interactor, user, new OperationLicenseCallback(this, interactor));
    }

    @Override
    public void error(PCNetError error) {
        // A failure to obtain an interactor ends the chain here, before any license check.
        PCSDK.runCallback(() -> callback.error(error));
    }
}
