/*
 * Turns a newline-separated QR payload into a PCTransaction that holds system, user and
 * transaction ids, a confirmation type, a code length and raw text. It returns null for null or
 * empty input, or if any step throws.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCRenderType;

class QrTransactionParser implements TransactionParser {
    @Override
    public PCTransaction parseTransaction(String qrValue) {
        if (qrValue == null || qrValue.isEmpty()) {
            return null;
        }

        PCTransaction importedTransaction;
        try {
            importedTransaction = new PCTransaction();
            // The limit of 7 keeps any further newlines inside the last piece. For example,
            // "x\nS\nU\nT\n1\n6\nhi\nthere" yields ids S, U and T, type index 0, length 6 and the
            // text "hi\nthere". The first piece is never stored.
            String[] lines = qrValue.split("\n", 7);
            for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                switch (lineIndex) {
                    case 1:
                        importedTransaction.systemId = lines[lineIndex].trim();
                        break;
                    case 2:
                        importedTransaction.userId = lines[lineIndex].trim();
                        break;
                    case 3:
                        importedTransaction.transactionId = lines[lineIndex].trim();
                        break;
                    case 4:
                        // A value of 1 gives index 0 and selects the first constant; any other
                        // number, such as 0 or 3, selects the second.
                        int typeIndex = Utilities.parseIntDigits(lines[lineIndex].trim()) - 1;
                        PCTransaction.PCTypeConfirmation[] typeConfirmationArray = PCTransaction.PCTypeConfirmation.values();
                        PCTransaction.PCTypeConfirmation typeConfirmation
                                = typeIndex == 0 ? typeConfirmationArray[0] : typeConfirmationArray[1];
                        importedTransaction.typeConfirmation = typeConfirmation;
                        break;
                    case 5:
                        importedTransaction.confirmationCodeLength = Utilities.parseIntDigits(lines[lineIndex].trim());
                        break;
                    default:
                        break;
                }
            }

            importedTransaction.dataType = PCTransaction.TransactionDataType.Text;
            importedTransaction.textRenderType = PCRenderType.raw;
            // The text is always the last piece. If the payload has fewer than seven lines, the
            // last field line is also used as the text; a single line such as "abc" sets only the
            // text.
            importedTransaction.transactionText = lines[lines.length - 1];
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCTransactionImportFromQRValue", "Caught exception while parsing transaction", e);
            importedTransaction = null;
        }

        return importedTransaction;
    }
}
