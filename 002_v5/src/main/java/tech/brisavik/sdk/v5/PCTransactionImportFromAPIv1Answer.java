/*
 * Turns a JSON answer string into a PCTransaction marked for online confirmation, or returns null
 * when the input is empty or any step of the parse fails. The parse reads an optional top-level
 * confirm_code_length, then an optional transaction_data object with its own code length,
 * extended-check flag, text and Base64 binary payload. The data type is set last, from whatever
 * text and binary data were stored.
 */
package tech.brisavik.sdk.v5;

import android.util.Base64;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCRenderType;

class PCTransactionImportFromAPIv1Answer implements PCTransactionImporter {

    @Override
    public PCTransaction getTransactionData(String answer) {
        // Null or empty input is rejected here without an exception, so the caller gets null in
        // the same way as for malformed JSON.
        if (answer == null || answer.isEmpty()) {
            e("No value passed");
            return null;
        }
        PCTransaction result;
        try {
            result = new PCTransaction();
            result.typeConfirmation = PCTransaction.PCTypeConfirmation.Online;

            JSONObject root = new JSONObject(answer);
            i("getTransactionData::result = " + root);
            // A key that is present but holds JSON null counts as absent, so the field keeps its
            // default.
            if (root.has("confirm_code_length") && !root.isNull("confirm_code_length")) {
                result.confirmationCodeLength = Utilities.parseInt(root.getString("confirm_code_length"));
            }

            if (root.has("transaction_data") && !root.isNull("transaction_data")) {
                JSONObject transactionObject = root.getJSONObject("transaction_data");
                i("getTransactionData::transaction:: = " + result);
                // This runs after the top-level read, so the nested value wins: root 6 and nested
                // 8 leave 8.
                if (transactionObject.has("confirm_code_length") && !transactionObject.isNull("confirm_code_length")) {
                    result.confirmationCodeLength = Utilities.parseInt(transactionObject.getString("confirm_code_length"));
                }

                if (transactionObject.has("extended_check") && !transactionObject.isNull("extended_check")) {
                    result.extendedCheck = Utilities.parseBool(transactionObject.getString("extended_check"));
                }

                if (transactionObject.has("transaction_text") && !transactionObject.isNull("transaction_text")) {
                    String transactionText = transactionObject.getString("transaction_text");
                    // An empty string keeps the previous text and render type instead of setting
                    // raw with no content.
                    if (!transactionText.isEmpty()) {
                        result.transactionText = transactionText;
                        result.textRenderType = PCRenderType.raw;
                    }
                }

                if (transactionObject.has("binary_data") && !transactionObject.isNull("binary_data")) {
                    String binaryDataStr = transactionObject.getString("binary_data");
                    if (!binaryDataStr.isEmpty()) {
                        // Malformed Base64 makes this throw IllegalArgumentException, which the
                        // catch below turns into a null result.
                        byte[] binaryData = Base64.decode(binaryDataStr, Base64.DEFAULT);

                        // Store binary data in a file
                        result.appendBinaryData(binaryData);
                    }
                }
            }
            // This also runs when transaction_data is missing, then with no stored binary data and
            // no text.
            result.dataType = Utilities.checkingTypeTransaction(result.storedBinaryData, result.transactionText);
        } catch (Exception e) {
            e("Cannot import transaction", e);
            // The partly filled transaction is discarded, so callers never see a half-parsed
            // object.
            result = null;
        }
        return result;
    }
}
