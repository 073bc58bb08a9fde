/*
 * Defers autoconfirming a transaction until a network interactor is known, then starts the license
 * check with this object, which keeps transactionId, gibSid and signature for the steps after it.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Holds the arguments of autoconfirming a transaction until the interactor is known, then runs the
 * license check with AutoconfirmLicenseCallback. A detection failure is posted to callback via
 * PCSDK.runCallback.
 */
class AutoconfirmRequest implements InteractionManager.InteractorCallback {
    final InteractionManager interactionManager;
    final PCUser user;
    final String transactionId;
    final String gibSid;
    final String signature;
    final PCGeneralCallback callback;

    AutoconfirmRequest(InteractionManager interactionManager, PCUser user, String transactionId, String gibSid, String signature, PCGeneralCallback callback) {
        this.interactionManager = interactionManager;
        this.user = user;
        this.transactionId = transactionId;
        this.gibSid = gibSid;
        this.signature = signature;
        this.callback = callback;
    }

    @Override
    public void onInteractor(PCNetworkInteractor interactor) {
        interactionManager.checkLicenseAsync(interactor, user, new AutoconfirmLicenseCallback(this, interactor));
    }

    @Override
    public void error(PCNetError error) {
        // PCGeneralCallback.error takes a PCError and a PCNetError; this failure is a PCNetError,
        // so the first argument is null.
        PCSDK.runCallback(() -> callback.error(null, error));
    }
}
