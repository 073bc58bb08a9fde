/*
 * Base for providers that hand out a transaction's signing data one block per call, driven by the
 * nextDataChunk state. The caller or a subclass fills user, transaction, time and declineReason
 * first. Each getNextDataBlock call emits the block for the current state and moves along the
 * chain DeclineReason, TransactionSnippet, UserId, FingerPrint, T. hasMoreData turns false once T
 * has been emitted or when user or transaction is missing.
 */
package tech.brisavik.sdk.v5;

abstract class PCTransactionDataProvider extends PCDataProvider {
    static final String TAG = "PCTransactionDataProvider";

    NextDataChunk nextDataChunk = NextDataChunk.TransactionData;

    PCUser user;
    PCTransaction transaction;
    boolean isAllDataProvided;
    long time;
    String declineReason;

    enum NextDataChunk {
        TransactionData,
        DeclineReason,
        TransactionSnippet,
        UserId,
        FingerPrint,
        T,
        None
    }

    @Override
    public boolean hasMoreData() {
        return !isAllDataProvided;
    }

    @Override
    public byte[] getNextDataBlock() {
        byte[] result = null;
        LogSystem.d(TAG, "Providing " + nextDataChunk);
        // Without both objects no block can be built, so the stream ends at once and null is
        // returned.
        if (user != null && transaction != null) {
            switch (nextDataChunk) {
                case FingerPrint:
                    String fingerPrint = null;
                    if (user.isWithFingerPrint()) {
                        fingerPrint = PCUsersManager.getFingerPrint();
                    }

                    // If there is no fingerprint, the block is null but the state still moves on,
                    // so a caller can receive a null block while hasMoreData stays true.
                    if (fingerPrint != null && !fingerPrint.isEmpty())
                        result = TLVUtils.createFingerPrintTag(fingerPrint.getBytes());
                    nextDataChunk = NextDataChunk.T;
                    break;

                case UserId:
                    result = TLVUtils.createUserIdTag(user.userId.getBytes());
                    nextDataChunk = NextDataChunk.FingerPrint;
                    break;

                case T: {
                    // Integer division turns time into a step counter: 95000 with interval 30000
                    // gives 3, the same as 90000. An interval of zero throws ArithmeticException.
                    result = TLVUtils.createTimestampTag(ByteConverter.longToBytes(time / user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_SIGN)));
                    nextDataChunk = NextDataChunk.None;
                    isAllDataProvided = true;
                    break;
                }

                case DeclineReason: {
                    if (declineReason != null) {
                        try {
                            // If UTF-8 encoding throws, the platform default charset is used
                            // instead. Unlike the other chunks, the reason is sent as raw bytes
                            // without a TLV tag.
                            result = declineReason.getBytes("UTF-8");
                        } catch (Exception ex) {
                            result = declineReason.getBytes();
                        }
                    }
                    nextDataChunk = NextDataChunk.TransactionSnippet;
                    break;
                }

                case TransactionSnippet: {
                    // The snippet is fetched twice, so getSnippetBytes should return the same
                    // value on each call.
                    if (transaction.getSnippetBytes() != null) {
                        result = TLVUtils.createTransactionSnippetTag(transaction.getSnippetBytes());
                    }
                    nextDataChunk = NextDataChunk.UserId;
                    break;
                }
            }
        } else {
            LogSystem.e(TAG, "No user or transaction available");
            isAllDataProvided = true;
        }

        return result;
    }
}
