/*
 * Feeds one transaction to a consumer as a series of byte blocks; the consumer calls hasMoreData
 * and getNextDataBlock until finished is set. The first block opens with a header TLV that states
 * the combined length of text, binary file and decline reason, and it carries the text. A binary
 * file is then read from disk in chunks of up to 2 MiB. The last block appends the decline reason,
 * snippet, user id, optional fingerprint and a time-window TLV. A small file goes out in one block
 * with the header and tail, while a large one takes several calls; user and transaction must be
 * assigned before the first call.
 */
package tech.brisavik.sdk.v5;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class TransactionDataProvider extends PCDataProvider {

    private static final String TAG = "PCTransactionDataProvider";
    /**
     * 2097152 bytes is 2 MiB; a file longer than this makes the header go out alone and the file
     * stream in chunks of this size.
     */
    private static final int TRANSACTION_BINARY_DATA_CHUNK_SIZE = 2097152;

    PCUser user;
    PCTransaction transaction;
    /**
     * Kept open across calls so each call resumes reading where the previous chunk ended; it is
     * closed once the final chunk has been read.
     */
    FileInputStream binaryDataStream;
    /**
     * Sent as raw bytes with no TLV wrapper in the final block; its length is also counted in the
     * header total.
     */
    String declineReason;

    /**
     * Divided by the user's sign-code expiration interval before encoding, so only the interval
     * index is sent.
     */
    long timestamp;

    /**
     * These three flags hold the progress state: header sent, file fully read, final block built;
     * each only moves from false to true.
     */
    boolean textProvided = false;
    boolean binaryDataProvided = false;
    boolean finished = false;

    public TransactionDataProvider() {

    }

    @Override
    public boolean hasMoreData() {
        // Stays true until the final block is built or the method bails out on a missing user or
        // transaction, so a caller loop stops at the first false.
        return !finished;
    }

    @Override
    public byte[] getNextDataBlock() {

        // Missing input ends the sequence at once: finished is set, hasMoreData turns false and
        // the caller gets null.
        if (user == null || transaction == null) {
            Logger.logError(TAG, "No user or transaction available");
            finished = true;
            return null;
        }

        // Any call after the final block returns null without changing state.
        if (finished) {
            Logger.logWarning(TAG, "Nothing to provide anymore");
            return null;
        }

        byte[] transactionTextTlv = null;
        byte[] binaryDataChunk = null;
        byte[] snippetTLV = null;
        byte[] userIdTLV;
        byte[] userFingerPrintTlv = null;
        byte[] timestampTLV;
        byte[] bytesToReturn;

        // The first block carries the TLV header with the total data length and the transaction text
        if (!textProvided) {

            Logger.logVerbose(TAG, "Starting to provide transaction data");

            int transactionTextLength = 0;
            int transactionDataLength = 0;
            int declineReasonLength = 0;
            int totalDataLength = 0;

            byte[] transactionText = new byte[0];

            boolean needToFileTransfer = false;

            if (transaction.transactionText != null) {
                try {
                    transactionText = transaction.transactionText.getBytes(StandardCharsets.UTF_8);
                } catch (Exception ex) {
                    transactionText = transaction.transactionText.getBytes();
                }
                transactionTextLength = transactionText.length;

                transactionDataLength += transactionTextLength;

                Logger.logVerbose(TAG, "Transaction text of " + transactionTextLength + " bytes will be provided");
            }

            if (transaction.storedBinaryData != null) {
                long binaryDataLength = transaction.storedBinaryData.length();
                // The total is text bytes plus file length, plus the decline reason added below; a
                // 10-byte text, a 100-byte file and a 5-byte reason give 115. The long sum is
                // narrowed to int, so the combined size must fit in an int.
                totalDataLength = (int) (transactionDataLength + binaryDataLength);
                // Only a file strictly larger than one chunk is streamed; a file of exactly
                // 2097152 bytes still shares a block with the header.
                needToFileTransfer = binaryDataLength > TRANSACTION_BINARY_DATA_CHUNK_SIZE;
                Logger.logVerbose(TAG, "Binary data of size " + binaryDataLength + " bytes is to be provided");
            } else {
                totalDataLength = transactionDataLength;
            }

            if (declineReason != null) {
                try {
                    declineReasonLength = declineReason.getBytes(StandardCharsets.UTF_8).length;
                } catch (Exception ex) {
                    declineReasonLength = declineReason.getBytes().length;
                }
                totalDataLength = totalDataLength + declineReasonLength;
                Logger.logVerbose(TAG, "Decline reason of " + declineReasonLength + " bytes will be provided");
            }

            transactionTextTlv = TlvEncoder.transactionData(totalDataLength, transactionText);

            // Set before any return so the next call skips straight to the binary section.
            textProvided = true;

            // With a large file the header goes out by itself; otherwise execution continues and
            // the header, the whole file and the tail share one block.
            if (needToFileTransfer) {
                Logger.logDebug(TAG, "Provided first part of TLV for transaction data (" + transactionTextTlv.length + " bytes)");
                return transactionTextTlv;
            }
        }

        // Binary data larger than one chunk is streamed over several calls
        if (!binaryDataProvided) {
            if (transaction.storedBinaryData != null) {
                Logger.logVerbose(TAG, "Providing binary data");
                int bytesRead = 0;
                try {
                    boolean isAllDataAtOnce = false;
                    // A null stream means this is the first read of the file; isAllDataAtOnce
                    // records that, so a file that ends on its first read falls through to the
                    // tail instead of being returned alone.
                    if (binaryDataStream == null) {
                        Logger.logVerbose(TAG, "File with binary data is not opened yet, opening a new one");
                        binaryDataStream = new FileInputStream(transaction.storedBinaryData);
                        isAllDataAtOnce = true;
                    } else {
                        Logger.logVerbose(TAG, "Continue to read opened file with binary data");
                    }

                    // A new buffer is made on each call and trimmed below when fewer bytes arrive,
                    // so a returned chunk is exactly the bytes just read.
                    byte[] chunk = new byte[TRANSACTION_BINARY_DATA_CHUNK_SIZE];
                    bytesRead = binaryDataStream.read(chunk, 0, TRANSACTION_BINARY_DATA_CHUNK_SIZE);
                    Logger.logVerbose(TAG, bytesRead + " bytes read from " + transaction.storedBinaryData.getAbsolutePath());

                    if (bytesRead == TRANSACTION_BINARY_DATA_CHUNK_SIZE) {
                        binaryDataChunk = chunk;
                    } else {
                        binaryDataChunk = Arrays.copyOfRange(chunk, 0, bytesRead);
                    }

                    // While bytes remain, this chunk is returned and the binary phase continues.
                    // With a 5 MiB file, call 1 returns the header, calls 2 and 3 return 2 MiB
                    // each, call 4 returns the last 1 MiB alone and call 5 returns the tail.
                    if (bytesRead != 0 && binaryDataStream.available() != 0) {
                        binaryDataProvided = false;
                        Logger.logDebug(TAG, "Provided " + binaryDataChunk.length + " bytes of binary data");
                        return binaryDataChunk;
                    } else {
                        Logger.logVerbose(TAG, "Finished to read binary data from file");
                        binaryDataStream.close();
                        binaryDataProvided = true;
                        // A chunk that ends a multi-call read is returned by itself; the tail then
                        // follows in the next call with no text or binary part.
                        if (!isAllDataAtOnce) {
                            Logger.logDebug(TAG, "Provided " + binaryDataChunk.length + " bytes of binary data");
                            return binaryDataChunk;
                        }
                        Logger.logVerbose(TAG, "Full attachment was read at once");
                    }
                } catch (Exception ex) {
                    // A read failure marks the binary phase done, so this call still goes on to
                    // build the final block.
                    Logger.logErrorWithThrowable(TAG, "Caught exception while retrieving next chunk of data", ex);
                    binaryDataProvided = true;
                }
            } else {
                binaryDataProvided = true;
            }
        }

        Logger.logVerbose(TAG, "Text and binary data have been provided");

        byte[] originDeclineReason = null;
        // Encoded again here because the header pass kept only the length; the same UTF-8 bytes
        // are copied into the final block.
        if (declineReason != null) {
            try {
                originDeclineReason = declineReason.getBytes(StandardCharsets.UTF_8);
            } catch (Exception ex) {
                originDeclineReason = declineReason.getBytes();
            }
        }

        if (transaction.getSnippetBytes() != null)
            snippetTLV = TlvEncoder.snippetData(transaction.getSnippetBytes());

        userIdTLV = TlvEncoder.userId(user.userId.getBytes());

        // A fingerprint TLV is added only for a user flagged for it, and only when a non-empty
        // value comes back.
        String fingerPrint = user.isWithFingerPrint() ? PCUsersManager.getFingerPrint() : null;

        if (fingerPrint != null && !fingerPrint.isEmpty())
            userFingerPrintTlv = TlvEncoder.fingerPrint(fingerPrint.getBytes());

        // Integer division groups times into windows: a timestamp of 95 with an interval of 30
        // gives 3, the same as any value from 90 to 119. The interval must be non-zero, or this
        // throws an ArithmeticException that is not caught here.
        timestampTLV = TlvEncoder.timestamp(ByteConverter.longToBytes(timestamp / user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_SIGN)));

        // Sizes are summed first so one array of exact size can be allocated; the copies below use
        // the same null checks, so they fill it exactly.
        int bytesLength = timestampTLV.length + userIdTLV.length;

        if (transactionTextTlv != null)
            bytesLength += transactionTextTlv.length;
        if (binaryDataChunk != null)
            bytesLength += binaryDataChunk.length;
        if (originDeclineReason != null)
            bytesLength += originDeclineReason.length;
        if (snippetTLV != null)
            bytesLength += snippetTLV.length;
        if (userFingerPrintTlv != null)
            bytesLength += userFingerPrintTlv.length;

        bytesToReturn = new byte[bytesLength];

        int currentPos = 0;
        // The block is laid out as text TLV, binary chunk, decline reason, snippet, user id,
        // fingerprint, timestamp; the text TLV is always first when present, so its length becomes
        // the starting offset.
        if (transactionTextTlv != null) {
            System.arraycopy(transactionTextTlv, 0, bytesToReturn, currentPos, transactionTextTlv.length);
            currentPos = transactionTextTlv.length;
            Logger.logVerbose(TAG, "Added text TLV: " + transactionTextTlv.length + " bytes");
        }

        if (binaryDataChunk != null) {
            System.arraycopy(binaryDataChunk, 0, bytesToReturn, currentPos, binaryDataChunk.length);
            currentPos += binaryDataChunk.length;
            Logger.logVerbose(TAG, "Added binary data: " + binaryDataChunk.length + " bytes");
        }

        if (originDeclineReason != null) {
            System.arraycopy(originDeclineReason, 0, bytesToReturn, currentPos, originDeclineReason.length);
            currentPos += originDeclineReason.length;
            Logger.logVerbose(TAG, "Added decline reason: " + originDeclineReason.length + " bytes");
        }

        if (snippetTLV != null) {
            System.arraycopy(snippetTLV, 0, bytesToReturn, currentPos, snippetTLV.length);
            currentPos += snippetTLV.length;
            Logger.logVerbose(TAG, "Added snippet TLV: " + snippetTLV.length + " bytes");
        }

        // The user id and timestamp TLVs are the only parts added on every final block.
        System.arraycopy(userIdTLV, 0, bytesToReturn, currentPos, userIdTLV.length);
        currentPos += userIdTLV.length;
        Logger.logVerbose(TAG, "Added userId TLV: " + userIdTLV.length + " bytes");

        if (userFingerPrintTlv != null) {
            System.arraycopy(userFingerPrintTlv, 0, bytesToReturn, currentPos, userFingerPrintTlv.length);
            currentPos += userFingerPrintTlv.length;
            Logger.logVerbose(TAG, "Added fingerprint TLV: " + userFingerPrintTlv.length + " bytes");
        }

        System.arraycopy(timestampTLV, 0, bytesToReturn, currentPos, timestampTLV.length);
        Logger.logVerbose(TAG, "Added t TLV: " + timestampTLV.length + " bytes");

        // Ends the sequence, so hasMoreData now returns false.
        finished = true;

        return bytesToReturn;
    }
}
