/*
 * Builds a TransactionResultCallback from the decline license step's request and interactor, for
 * the caller's PCGeneralCallback.
 */
package tech.brisavik.sdk.v5;

/**
 * Result of declining a transaction (see TransactionResultCallback).
 */
class DeclineTransactionCallback extends TransactionResultCallback {
    DeclineTransactionCallback(DeclineTransactionLicenseCallback owner) {
        super(owner.request.interactionManager, owner.interactor, owner.request.user, owner.request.transactionId, owner.request.callback);
    }
}
