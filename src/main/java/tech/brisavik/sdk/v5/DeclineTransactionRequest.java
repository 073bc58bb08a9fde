/*
 * Defers declining a transaction until a network interactor is known, then starts the license
 * check with this object, which keeps the PCDeclination for the later steps.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Holds the arguments of declining a transaction until the interactor is known, then runs the
 * license check with DeclineTransactionLicenseCallback. A detection failure is posted to callback
 * via PCSDK.runCallback.
 */
class DeclineTransactionRequest implements InteractionManager.InteractorCallback {
    final InteractionManager interactionManager;
    final PCUser user;
    final String transactionId;
    final PCDeclination declination;
    final PCGeneralCallback callback;

    DeclineTransactionRequest(InteractionManager interactionManager, PCUser user, String transactionId, PCDeclination declination, PCGeneralCallback callback) {
        this.interactionManager = interactionManager;
        this.user = user;
        this.transactionId = transactionId;
        this.declination = declination;
        this.callback = callback;
    }

    @Override
    public void onInteractor(PCNetworkInteractor interactor) {
        interactionManager.checkLicenseAsync(interactor, user, new DeclineTransactionLicenseCallback(this, interactor));
    }

    @Override
    public void error(PCNetError error) {
        // PCGeneralCallback.error takes a PCError and a PCNetError; this failure is a PCNetError,
        // so the first argument is null.
        PCSDK.runCallback(() -> callback.error(null, error));
    }
}
