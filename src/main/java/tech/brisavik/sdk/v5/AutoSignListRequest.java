/*
 * Defers fetching the auto-sign transaction list until InteractionManager supplies a network
 * interactor, then starts the license check with this request and that interactor.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCListTransactionsCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Holds the arguments of fetching the auto-sign transaction list until the interactor is known,
 * then runs the license check with AutoSignListLicenseCallback. A detection failure is posted to
 * callback via PCSDK.runCallback.
 */
class AutoSignListRequest implements InteractionManager.InteractorCallback {
    final InteractionManager interactionManager;
    final PCUser user;
    final PCListTransactionsCallback callback;

    AutoSignListRequest(InteractionManager interactionManager, PCUser user, PCListTransactionsCallback callback) {
        this.interactionManager = interactionManager;
        this.user = user;
        this.callback = callback;
    }

    @Override
    public void onInteractor(PCNetworkInteractor interactor) {
        // The interactor is handed on together with this object, so the license step can reach the
        // user and the callback kept here.
        interactionManager.checkLicenseAsync(interactor, user, new AutoSignListLicenseCallback(this, interactor));
    }

    @Override
    public void error(PCNetError error) {
        // A failure to obtain an interactor ends the chain here, before any license check.
        PCSDK.runCallback(() -> callback.error(error));
    }
}
