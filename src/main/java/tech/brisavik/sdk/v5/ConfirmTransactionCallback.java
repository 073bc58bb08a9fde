/*
 * Builds a TransactionResultCallback from the license step's request and interactor, so that the
 * confirm result reaches the caller's PCGeneralCallback.
 */
package tech.brisavik.sdk.v5;

/**
 * Result of confirming a transaction with extended auth (see TransactionResultCallback).
 */
class ConfirmTransactionCallback extends TransactionResultCallback {
    ConfirmTransactionCallback(ConfirmTransactionLicenseCallback owner) {
        super(owner.request.interactionManager, owner.interactor, owner.request.user, owner.request.transactionId, owner.request.callback);
    }
}
