/*
 * Emits the transaction text as one block, passed to TagLengthEncoder.encode with a length that
 * also counts the extra text bytes. It then moves to DeclineReason, and other states go to the
 * PCDataProvider base.
 */
package tech.brisavik.sdk.v5;

import java.nio.charset.StandardCharsets;

public class PCTransactionTextDataProvider extends PCDataProvider {

    @Override
    public byte[] getNextDataBlock() {
        // This returns null without setting finished.
        if (user == null || transaction == null) {
            return null;
        }
        if (state == ProviderState.TransactionData) {
            // The state advances before encoding, so the text is given at most once, even when it
            // is null.
            state = ProviderState.DeclineReason;
            if (transaction.text != null) {
                byte[] data;
                try {
                    data = transaction.text.getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    data = transaction.text.getBytes();
                }
                if (extraText != null) {
                    try {
                        // Example: 5 text bytes and 3 extra-text bytes announce 8, while only the
                        // 5 text bytes are passed.
                        return TagLengthEncoder.encode(data.length + extraText.getBytes(StandardCharsets.UTF_8).length, data);
                    } catch (Exception e) {
                        return TagLengthEncoder.encode(data.length + extraText.getBytes().length, data);
                    }
                } else {
                    return TagLengthEncoder.encode(data.length, data);
                }
            } else {
                return null;
            }
        } else {
            return super.getNextDataBlock();
        }
    }
}
