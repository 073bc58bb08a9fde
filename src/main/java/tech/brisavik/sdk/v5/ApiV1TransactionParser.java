/*
 * Turns a JSON answer string into a PCTransaction marked for online confirmation. It reads an
 * optional top-level code length and, inside an optional transaction_data object, a code length,
 * an extended-check flag, text and Base64 binary data. The data type is then derived from whatever
 * text and binary data ended up set. A null or empty input, malformed JSON, bad Base64 or any
 * other exception is logged and yields null rather than a partly filled object.
 */
package tech.brisavik.sdk.v5;

import android.util.Base64;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCRenderType;

class ApiV1TransactionParser implements TransactionParser {

    @Override
    public PCTransaction parseTransaction(String serializedData) {

        if (serializedData == null || serializedData.isEmpty()) {
            Logger.logError("PCTransactionImportFromAPIv1Answer", "No value passed");
            return null;
        }

        try {
            PCTransaction transaction = new PCTransaction();
            transaction.typeConfirmation = PCTransaction.PCTypeConfirmation.Online;

            JSONObject result = new JSONObject(serializedData);
            Logger.logInfo("PCTransactionImportFromAPIv1Answer", "getTransactionData::result = " + result);

            // Each key is read only when it is present and not JSON null, so a missing field keeps
            // the PCTransaction default.
            if (result.has("confirm_code_length") && !result.isNull("confirm_code_length"))
                transaction.confirmationCodeLength = Utilities.parseIntDigits(result.getString("confirm_code_length"));

            if (result.has("transaction_data") && !result.isNull("transaction_data")) {
                JSONObject transactionData = result.getJSONObject("transaction_data");

                Logger.logInfo("PCTransactionImportFromAPIv1Answer", "getTransactionData::transaction:: = " + transaction);

                // This runs after the top-level read, so the nested value wins: a top-level "6"
                // and a nested "8" leave the result of parsing "8".
                if (transactionData.has("confirm_code_length") && !transactionData.isNull("confirm_code_length"))
                    transaction.confirmationCodeLength = Utilities.parseIntDigits(transactionData.getString("confirm_code_length"));

                if (transactionData.has("extended_check") && !transactionData.isNull("extended_check"))
                    transaction.extendedCheck = Utilities.parseBoolean(transactionData.getString("extended_check"));

                if (transactionData.has("transaction_text") && !transactionData.isNull("transaction_text")) {
                    String transactionText = transactionData.getString("transaction_text");
                    // An empty string is ignored, leaving both the text and the render type
                    // untouched.
                    if (!transactionText.isEmpty()) {
                        transaction.transactionText = transactionText;
                        transaction.textRenderType = PCRenderType.raw;
                    }
                }

                if (transactionData.has("binary_data") && !transactionData.isNull("binary_data")) {
                    String binaryData = transactionData.getString("binary_data");
                    // Decoded bytes are appended, not assigned; invalid Base64 throws, which sends
                    // parsing to the catch below and returns null.
                    if (!binaryData.isEmpty())
                        transaction.appendBinaryData(Base64.decode(binaryData, Base64.DEFAULT));
                }
            }

            transaction.dataType = Utilities.getTransactionDataType(transaction.storedBinaryData, transaction.transactionText);
            return transaction;
        } catch (Exception ex) {
            Logger.logErrorWithThrowable("PCTransactionImportFromAPIv1Answer", "Caught exception while parsing transaction", ex);
            return null;
        }
    }
}
