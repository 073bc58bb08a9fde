/*
 * Turns a newline-separated QR value into a text PCTransaction and returns null for empty input or
 * on any exception.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCRenderType;

class QrTransactionParser implements TransactionParser {

    @Override
    public PCTransaction parse(String value) {
        if (value == null || value.isEmpty()) return null;
        try {
            PCTransaction transaction = new PCTransaction();
            // The split limit of 7 keeps any newlines after the sixth line inside the last part.
            // For example, "h\ns\nu\nt\n1\n6\nPay\nnow" gives parts[6] = "Pay\nnow". Index 0 and
            // index 6 are not read by the switch.
            String[] parts = value.split("\n", 7);
            for (int i = 0; i < parts.length; ++i) {
                switch (i) {
                    case 1:
                        transaction.systemId = parts[i].trim();
                        break;
                    case 2:
                        transaction.userId = parts[i].trim();
                        break;
                    case 3:
                        transaction.transactionId = parts[i].trim();
                        break;
                    case 4:
                        // Only the value 1 maps to the first PCTypeConfirmation constant, and any
                        // other number maps to the second. For example, "2" gives values()[1].
                        transaction.typeConfirmation = PCTransaction.PCTypeConfirmation.values()[ParseUtils.parseInt(parts[i].trim()) - 1 == 0 ? 0 : 1];
                        break;
                    case 5:
                        transaction.confirmationCodeLength = ParseUtils.parseInt(parts[i].trim());
                        break;
                }
            }
            transaction.dataType = PCTransaction.TransactionDataType.Text;
            transaction.textRenderType = PCRenderType.raw;
            // The text is always the last part. With fewer than seven lines it is the same line
            // that a lower index already parsed, such as the code-length line when there are six
            // parts.
            transaction.transactionText = parts[parts.length - 1];
            return transaction;
        } catch (Exception ex) {
            Logger.error("PCTransactionImportFromQRValue", "Caught exception while parsing transaction", ex);
            return null;
        }
    }

}
