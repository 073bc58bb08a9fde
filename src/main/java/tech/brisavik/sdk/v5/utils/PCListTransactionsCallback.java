package tech.brisavik.sdk.v5.utils;

/**
 * Delivers transaction ids, not transaction objects; failures are reported as server errors only.
 */
public interface PCListTransactionsCallback extends PCTaskCallback {

    /**
     * Called on successful getting transaction list.
     *
     * @param transactionIds String[] containing ids of transactions
     */
    void success(String[] transactionIds);

    /**
     * Called on failure
     *
     * @param error an object wrapping server error
     */
    void error(PCNetError error);

}
