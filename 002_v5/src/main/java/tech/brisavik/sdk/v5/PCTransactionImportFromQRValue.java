/*
 * Parses a newline-separated QR payload into a PCTransaction, taking fields by line position. A
 * null or empty value yields null, and so does any exception, which is logged first.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCRenderType;

class PCTransactionImportFromQRValue implements PCTransactionImporter {
    PCTransactionImportFromQRValue() {
    }

    @Override
    public PCTransaction getTransactionData(String qrValue) {
        if (qrValue == null || qrValue.isEmpty())
            return null;
        try {
            PCTransaction transaction = new PCTransaction();
            // Limit 7 keeps any further newlines inside the last piece. For example,
            // "h\nS\nU\nT\n1\n6\nline1\nline2" gives the text "line1\nline2". The first line is
            // never read.
            String[] split = qrValue.split("\n", 7);
            for (int i = 0; i < split.length; i++) {
                switch (i) {
                    case 1:
                        transaction.systemId = split[i].trim();
                        break;
                    case 2:
                        transaction.userId = split[i].trim();
                        break;
                    case 3:
                        transaction.transactionId = split[i].trim();
                        break;
                    case 4:
                        int index = Utilities.parseInt(split[i].trim()) - 1;
                        // The field is one-based. "1" gives index 0 and the first constant, while
                        // any other number picks the second.
                        transaction.typeConfirmation = PCTransaction.PCTypeConfirmation.values()[index == 0 ? 0 : 1];
                        break;
                    case 5:
                        transaction.confirmationCodeLength = Utilities.parseInt(split[i].trim());
                        break;
                }
            }
            transaction.dataType = PCTransaction.TransactionDataType.Text;
            transaction.textRenderType = PCRenderType.raw;
            // The text is the last piece, untrimmed. With fewer than seven lines it is simply
            // whatever line came last.
            transaction.transactionText = split[split.length - 1];
            return transaction;
        } catch (Exception ex) {
            e("Cannot import transaction", ex);
        }
        return null;
    }
}
