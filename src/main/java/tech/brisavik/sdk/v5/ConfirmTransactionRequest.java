/*
 * Defers confirming a transaction with extended auth until a network interactor is known, then
 * starts the license check with this object. The object keeps the confirmation, extAuth and gibSid
 * for the later steps.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Holds the arguments of confirming a transaction with extended auth until the interactor is known,
 * then runs the license check with ConfirmTransactionLicenseCallback. A detection failure is posted
 * to callback via PCSDK.runCallback.
 */
class ConfirmTransactionRequest implements InteractionManager.InteractorCallback {
    final InteractionManager interactionManager;
    final PCUser user;
    final String transactionId;
    final PCConfirmation confirmation;
    /**
     * Sets this request apart from ConfirmTransactionSimpleRequest, which carries no extended
     * auth.
     */
    final PCExtendedAuth extAuth;
    final String gibSid;
    final PCGeneralCallback callback;

    ConfirmTransactionRequest(InteractionManager interactionManager, PCUser user, String transactionId, PCConfirmation confirmation, PCExtendedAuth extAuth, String gibSid, PCGeneralCallback callback) {
        this.interactionManager = interactionManager;
        this.user = user;
        this.transactionId = transactionId;
        this.confirmation = confirmation;
        this.extAuth = extAuth;
        this.gibSid = gibSid;
        this.callback = callback;
    }

    @Override
    public void onInteractor(PCNetworkInteractor interactor) {
        interactionManager.checkLicenseAsync(interactor, user, new ConfirmTransactionLicenseCallback(this, interactor));
    }

    @Override
    public void error(PCNetError error) {
        // PCGeneralCallback.error takes a PCError and a PCNetError; this failure is a PCNetError,
        // so the first argument is null.
        PCSDK.runCallback(() -> callback.error(null, error));
    }
}
