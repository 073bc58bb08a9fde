/*
 * Provides the transaction-data section as one TLV block holding the transaction text and
 * delegates every other section to the superclass.
 */
package tech.brisavik.sdk.v5;

class PCTransactionTextDataProvider extends PCTransactionDataProvider {

    @Override
    public byte[] getNextDataBlock() {
        if (user == null || transaction == null)
            return null;

        if (this.nextDataChunk != NextDataChunk.TransactionData)
            return super.getNextDataBlock();

        // Advancing the state before building the block makes this a single-shot step. The next
        // call goes to the superclass even when the text is null and nothing was returned.
        nextDataChunk = NextDataChunk.DeclineReason;

        // Providing tag with transaction data
        if (transaction.transactionText != null) {
            byte[] dataBytes;
            try {
                dataBytes = transaction.transactionText.getBytes("UTF-8");
            } catch (Exception ignore) {
                dataBytes = transaction.transactionText.getBytes();
            }

            // The declared length also counts the decline reason bytes, which are not in this
            // block's value.
            int data_length = dataBytes.length;
            String decline_reason = this.declineReason;
            if (decline_reason != null) {
                try {
                    data_length += decline_reason.getBytes("UTF-8").length;
                } catch (Exception ignore) {
                    data_length += decline_reason.getBytes().length;
                }
            }

            return TLVUtils.createTransactionDataTag(data_length, dataBytes);
        }
        return null;
    }
}
