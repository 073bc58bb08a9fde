/*
 * Produces a transaction's payload as successive blocks. While the inherited state is
 * TransactionData, the first call returns the transaction text passed to TagLengthEncoder.encode,
 * and later calls stream the binary file in chunks of up to 262144 bytes. When the file is done or
 * fails, the state moves to DeclineReason and later calls go to the PCDataProvider base. The
 * textSent flag, the open binaryStream and the inherited state carry progress from one call to the
 * next, so callers must keep calling the same instance.
 */
package tech.brisavik.sdk.v5;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PCTransactionTextAndBinaryDataProvider extends PCDataProvider {
    /**
     * Set on the first TransactionData call so that later calls take the binary branch. It is
     * never reset here, so one instance makes a single pass.
     */
    boolean textSent;
    /**
     * Opened on the first binary read and kept open across calls, so each call continues where the
     * last one stopped.
     */
    FileInputStream binaryStream;

    @Override
    public byte[] getNextDataBlock() {
        // Missing user or transaction sets finished as well as returning null.
        if (user == null || transaction == null) {
            PCLogger.warning("PCTransactionDataProvider", "No user or transaction available");
            finished = true;
            return null;
        }
        if (state == ProviderState.TransactionData) {
            PCLogger.info("PCTransactionDataProvider", "Providing " + state);
            if (!textSent) {
                PCLogger.info("PCTransactionDataProvider", "Providing transaction text");
                textSent = true;
                if (transaction.text != null) {
                    byte[] data;
                    try {
                        data = transaction.text.getBytes(StandardCharsets.UTF_8);
                    } catch (Exception e) {
                        // Falls back to the platform default charset.
                        data = transaction.text.getBytes();
                    }
                    // The announced length covers the text, the binary file and the extra text
                    int totalLength = data.length;
                    File binaryFile = transaction.binaryFile;
                    if (binaryFile != null) {
                        // Example: 10 text bytes and a 1000-byte file give 1010 before extra text
                        // is added.
                        totalLength = (int) (totalLength + binaryFile.length());
                    }
                    // Only the byte count of the extra text is added; its bytes are not part of
                    // this block.
                    if (extraText != null) {
                        try {
                            totalLength += extraText.getBytes(StandardCharsets.UTF_8).length;
                        } catch (Exception e) {
                            totalLength += extraText.getBytes().length;
                        }
                    }
                    return TagLengthEncoder.encode(totalLength, data);
                } else {
                    // With no text, textSent is already true, so this call goes straight to the
                    // binary branch.
                    return getNextDataBlock();
                }
            } else {
                PCLogger.info("PCTransactionDataProvider", "Providing binary data");

                if (transaction.binaryFile == null) {
                    PCLogger.warning("PCTransactionDataProvider", "No binary data available, signature is going to be incorrect");
                    // Moving to DeclineReason makes the next call fall through to the superclass.
                    state = ProviderState.DeclineReason;
                    return null;
                } else {
                    boolean isFirstChunkOfData = false;
                    try {
                        if (binaryStream == null) {
                            PCLogger.debug("PCTransactionDataProvider", "File with binary data is not opened yet, opening a new one");
                            binaryStream = new FileInputStream(transaction.binaryFile);
                            // The first chunk needs its own tag and length only when no text block
                            // was sent, because a text block already announced the full length.
                            if (transaction.text == null) {
                                isFirstChunkOfData = true;
                            }
                        }
                        final byte[] nextChunkOfData = new byte[262144];
                        int amount = binaryStream.read(nextChunkOfData, 0, 262144);
                        PCLogger.info("PCTransactionDataProvider", amount + " bytes read from " + transaction.binaryFile.getAbsolutePath());
                        // A read that leaves available() at 0 counts as the end of the file, so
                        // the state advances in the same call that returns the last chunk.
                        if (amount == 0 || binaryStream.available() == 0) {
                            binaryStream.close();
                            state = ProviderState.DeclineReason;
                        }
                        if (!isFirstChunkOfData) {
                            // A full read returns the buffer unchanged, while a short one is
                            // trimmed; for example, reading 1000 bytes gives a 1000-byte array.
                            return amount == 262144 ? nextChunkOfData : Arrays.copyOfRange(nextChunkOfData, 0, amount);
                        } else {
                            PCLogger.debug("PCTransactionDataProvider", "Providing a first chunk of data, prepending tag and length");
                            // The announced length is the file length plus the extra text bytes,
                            // with no text part.
                            int totalBinaryDataLength = (int) transaction.binaryFile.length();
                            if (extraText != null) {
                                try {
                                    totalBinaryDataLength += extraText.getBytes(StandardCharsets.UTF_8).length;
                                } catch (Exception e) {
                                    totalBinaryDataLength += extraText.getBytes().length;
                                }
                            }
                            return TagLengthEncoder.encode(totalBinaryDataLength, amount == 262144 ? nextChunkOfData : Arrays.copyOfRange(nextChunkOfData, 0, amount));
                        }
                    } catch (Exception e) {
                        PCLogger.info("PCTransactionDataProvider", "Caught exception while retrieving next chunk of data", e);
                        // A failure to open or read the file drops the rest of the binary data and
                        // moves on to DeclineReason.
                        state = ProviderState.DeclineReason;
                        return null;
                    }
                }
            }
        } else {
            return super.getNextDataBlock();
        }
    }
}
