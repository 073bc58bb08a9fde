package tech.brisavik.sdk.v5.utils;

/**
 * Not a task callback; failures are device errors only.
 */
public interface PCSetTransactionBinaryDataCallback {

    /**
     * Called on successful attachment of binary data to transaction
     */
    void success();

    /**
     * Called on failure
     *
     * @param error an object wrapping device error
     */
    void error(PCError error);
}
