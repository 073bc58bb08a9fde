/*
 * Builds a PCTransaction from a QR value through Utilities.getResultJson. Each field is copied
 * only when its key is present and not JSON null, so absent keys leave the PCTransaction defaults
 * in place. The data type is then derived from the stored binary data and the text. Any exception,
 * including one from getResultJson, returns null without logging.
 */
package tech.brisavik.sdk.v5;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCRenderType;

class PCTransactionImportFromQRValueV3 implements PCTransactionImporter {
    private static final String TAG = PCTransactionImportFromAPIv3Answer.class.getSimpleName();

    @Override
    public PCTransaction getTransactionData(String qrValue) {
        if (qrValue == null || qrValue.isEmpty())
            return null;
        try {
            PCTransaction transaction = new PCTransaction();

            JSONObject result = Utilities.getResultJson(qrValue);
            LogSystem.i(TAG, "getTransactionData::result = " + result);
            if (result.has("confirm_code_length") && !result.isNull("confirm_code_length"))
                transaction.confirmationCodeLength = Utilities.parseInt(result.getString("confirm_code_length"));

            if (result.has("confirm_type") && !result.isNull("confirm_type")) {
                // Only "PUSH", in any case, gives Online. Any other present value gives Offline,
                // and a missing key keeps the default.
                transaction.typeConfirmation = result.getString("confirm_type").equalsIgnoreCase("PUSH") ? PCTransaction.PCTypeConfirmation.Online : PCTransaction.PCTypeConfirmation.Offline;
            }
            if (result.has("confirm_code_length") && !result.isNull("confirm_code_length"))
                transaction.confirmationCodeLength = Utilities.parseInt(result.getString("confirm_code_length"));

            if (result.has("extended_check") && !result.isNull("extended_check"))
                transaction.extendedCheck = Utilities.parseBool(result.getString("extended_check"));

            if (result.has("autosign_enabled") && !result.isNull("autosign_enabled"))
                transaction.autosignEnabled = Utilities.parseBool(result.getString("autosign_enabled"));

            // The render type is set only together with the text and falls back to raw when unset.
            // An unknown render name throws and the import yields null.
            if (result.has("text") && !result.isNull("text")) {
                transaction.transactionText = result.getString("text");
                if (result.has("text_render_type") && !result.isNull("text_render_type"))
                    transaction.textRenderType = PCRenderType.valueOf(result.getString("text_render_type"));
                else
                    transaction.textRenderType = PCRenderType.raw;
            }

            if (result.has("paycontrol_transaction_version") && !result.isNull("paycontrol_transaction_version"))
                transaction.transactionVersion = result.getString("paycontrol_transaction_version");

            // This key is checked after the older one, so pc_transaction_version wins when both
            // are present. Unlike the deep-link importer, it does not set the data type here.
            if (result.has("pc_transaction_version") && !result.isNull("pc_transaction_version"))
                transaction.transactionVersion = result.getString("pc_transaction_version");

            if (result.has("system_id") && !result.isNull("system_id"))
                transaction.systemId = result.getString("system_id");

            if (result.has("user_id") && !result.isNull("user_id"))
                transaction.userId = result.getString("user_id");

            if (result.has("transaction_id") && !result.isNull("transaction_id"))
                transaction.transactionId = result.getString("transaction_id");

            // This runs last so it sees the final text. storedBinaryData is not set by this
            // importer, so it holds whatever the new transaction starts with.
            transaction.dataType = Utilities.checkingTypeTransaction(transaction.storedBinaryData, transaction.transactionText);

            return transaction;
        } catch (Exception ex) {
            return null;
        }
    }
}
