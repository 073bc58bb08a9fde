/*
 * Streams the transaction-data section of a signing payload as a series of blocks, for a
 * transaction with text, a binary file, or both. The caller invokes getNextDataBlock repeatedly.
 * While nextDataChunk is TransactionData, the first call emits a TLV header carrying the text, and
 * later calls stream the file in fixed-size chunks through a lazily opened FileInputStream. When
 * the file is exhausted or a read fails, nextDataChunk moves to DeclineReason and further calls go
 * to the superclass.
 */
package tech.brisavik.sdk.v5;

import java.io.FileInputStream;
import java.util.Arrays;

class PCTransactionTextAndBinaryDataProvider extends PCTransactionDataProvider {
    /**
     * 256 KiB per chunk. For example, a 600 KiB file goes out as 262144, 262144 and 90112 bytes.
     */
    private static final int BINARY_DATA_CHUNK_SIZE = 256 * 1024;

    boolean isTextProvided;
    FileInputStream fileInputStream;

    @Override
    public byte[] getNextDataBlock() {
        if (user == null || transaction == null) {
            LogSystem.e("PCTransactionDataProvider", "No user or transaction available");
            isAllDataProvided = true;
            return null;
        }
        if (this.nextDataChunk != NextDataChunk.TransactionData)
            return super.getNextDataBlock();
        LogSystem.d("PCTransactionDataProvider", "Providing " + nextDataChunk);
        if (!isTextProvided) {
            LogSystem.d("PCTransactionDataProvider", "Providing transaction text");
            // First call of getNextDataBlock
            // Providing TLV with transaction text first
            isTextProvided = true;
            if (transaction.transactionText != null) {
                byte[] transactionTextArray;
                try {
                    transactionTextArray = transaction.transactionText.getBytes("UTF-8");
                } catch (Exception ignore) {
                    transactionTextArray = transaction.transactionText.getBytes();
                }
                // The TLV length announces the whole value up front: text bytes plus file size
                // plus decline reason bytes, e.g. 10 + 614400 + 0, even though only the text is in
                // this block.
                int data_length = transactionTextArray.length;
                if (transaction.storedBinaryData != null)
                    data_length += transaction.storedBinaryData.length();

                String decline_reason = this.declineReason;
                if (decline_reason != null) {
                    try {
                        data_length += decline_reason.getBytes("UTF-8").length;
                    } catch (Exception ignore) {
                        data_length += decline_reason.getBytes().length;
                    }
                }

                return TLVUtils.createTransactionDataTag(data_length, transactionTextArray);
            } else {
                // With no text, isTextProvided is already true, so the recursive call goes
                // straight to the binary path and wraps the first file chunk instead.
                return getNextDataBlock();
            }
        }
        LogSystem.d("PCTransactionDataProvider", "Providing binary data");
        // Next calls of getNextDataBlock
        if (transaction.storedBinaryData == null) {
            LogSystem.e("PCTransactionDataProvider", "No binary data available, signature is going to be incorrect");
            nextDataChunk = NextDataChunk.DeclineReason;
            return null;
        }
        int needToWrapAsTlvBinary = 0;
        try {
            if (fileInputStream == null) {
                LogSystem.v("PCTransactionDataProvider", "File with binary data is not opened yet, opening a new one");
                fileInputStream = new FileInputStream(transaction.storedBinaryData);
                // Without transaction text, the first chunk gets the tag and length prepended
                if (transaction.transactionText == null)
                    needToWrapAsTlvBinary = 1;
            }
            // A new buffer is needed on each call because a full chunk is returned without
            // copying.
            byte[] chunk = new byte[BINARY_DATA_CHUNK_SIZE];
            int read_data_count = fileInputStream.read(chunk, 0, BINARY_DATA_CHUNK_SIZE);
            // read returns -1 at end of file. Clamping to 0 lets copyOfRange produce an empty
            // block.
            if (read_data_count < 0)
                read_data_count = 0;
            LogSystem.d("PCTransactionDataProvider", read_data_count + " bytes read from " + transaction.storedBinaryData.getAbsolutePath());
            // An available() of 0 after a read closes the stream at once. So a file of exactly 512
            // KiB ends on its second chunk without an extra empty call.
            if (read_data_count == 0 || fileInputStream.available() == 0) {
                fileInputStream.close();
                nextDataChunk = NextDataChunk.DeclineReason;
            }
            if (needToWrapAsTlvBinary == 1) {
                LogSystem.v("PCTransactionDataProvider", "Providing a first chunk of data, prepending tag and length");
                // Here the length covers only the file and the decline reason, since there is no
                // text.
                int data_length = (int) transaction.storedBinaryData.length();
                String decline_reason = this.declineReason;
                if (decline_reason != null) {
                    try {
                        data_length += decline_reason.getBytes("UTF-8").length;
                    } catch (Exception ignore) {
                        data_length += decline_reason.getBytes().length;
                    }
                }
                byte[] chunk2 = read_data_count == BINARY_DATA_CHUNK_SIZE ? chunk : Arrays.copyOfRange(chunk, 0, read_data_count);
                return TLVUtils.createTransactionDataTag(data_length, chunk2);
            }
            return read_data_count == BINARY_DATA_CHUNK_SIZE ? chunk : Arrays.copyOfRange(chunk, 0, read_data_count);
        } catch (Exception exception) {
            LogSystem.e("PCTransactionDataProvider", "Caught exception while retrieving next chunk of data", exception);
            // Moving on to DeclineReason means later calls go to the superclass instead of reading
            // the failed stream again.
            nextDataChunk = NextDataChunk.DeclineReason;
            return null;
        }
    }
}
