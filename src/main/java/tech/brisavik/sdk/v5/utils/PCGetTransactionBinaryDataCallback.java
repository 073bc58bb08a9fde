package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.v5.PCTransaction;

public interface PCGetTransactionBinaryDataCallback extends PCErrorsCallback {

    /**
     * Transaction is returned filled with all the data available.
     *
     * @param transaction - object with transaction details. @see {@link PCTransaction}
     */
    void success(PCTransaction transaction);

    /**
     * Optional progress hook giving bytes loaded so far and the total size; the default does
     * nothing.
     */
    default void onProgressChanged(int bytesLoaded, int binaryDataSize) {
    }
}
