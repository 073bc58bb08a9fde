package tech.brisavik.sdk.v5.utils;

/**
 * Delivers operation ids, not operation objects; failures are server errors only.
 */
public interface PCListOperationsCallback extends PCTaskCallback{

    /**
     * Called on successful getting operations list.
     *
     * @param operationsIds String[] containing ids of operations
     */
    void success(String[] operationsIds);

    /**
     * Called on failure
     *
     * @param error an object wrapping server error
     */
    void error(PCNetError error);
}
