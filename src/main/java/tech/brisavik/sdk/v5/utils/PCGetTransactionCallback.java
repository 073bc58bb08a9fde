package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.v5.PCTransaction;

/**
 * Reports one transaction or a server error, and also receives task creation and cancellation
 * events.
 */
public interface PCGetTransactionCallback extends PCTaskCallback {

    /**
     * Called on successful getting PCTransaction.
     *
     * @param transaction an object containing information about the transaction
     */
    void success(PCTransaction transaction);

    /**
     * Called on failure
     *
     * @param error an object wrapping server error
     */
    void error(PCNetError error);
}
