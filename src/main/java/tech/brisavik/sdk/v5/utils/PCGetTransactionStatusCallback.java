package tech.brisavik.sdk.v5.utils;

/**
 * Status and code arrive as strings from the server, with no nullness annotation.
 */
public interface PCGetTransactionStatusCallback extends PCTaskCallback {

    /**
     * Called on successful updating status of transaction.
     *
     * @param status transaction status received from server
     * @param code status details
     */
    void success(String status, String code);

    /**
     * Called on failure
     *
     * @param error an object wrapping server error
     */
    void error(PCNetError error);
}
