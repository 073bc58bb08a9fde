/*
 * Builds a PCTransaction from transaction JSON. Utilities.getNestedJson turns the input into a
 * JSONObject, and each known key is then copied onto the transaction only when it is present and
 * non-null, so absent keys keep the transaction's defaults. Render types fall back to raw when
 * they are missing or unrecognised, and the data type is derived last from the filled fields. Null
 * or empty input gives null, and so does any exception during parsing, after it is logged.
 */
package tech.brisavik.sdk.v5;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCRenderType;

/**
 * Transaction parser
 *
 * Parses transaction data from JSON
 */

class JsonTransactionParser implements TransactionParser {
    private static final String logTag = PCTransactionImportFromAPIv3Answer.class.getSimpleName();

    @Override
    public PCTransaction parseTransaction(String importSource) {
        if (importSource == null || importSource.isEmpty()) {
            return null;
        }

        try {
            PCTransaction transaction = new PCTransaction();
            JSONObject result = Utilities.getNestedJson(importSource);
            Logger.logInfo(logTag, "getTransactionData::result = " + result);
            if (result.has("confirm_code_length") &&
                    !result.isNull("confirm_code_length")) {
                transaction.confirmationCodeLength = Utilities.parseIntDigits(result.getString("confirm_code_length"));
            }

            if (result.has("confirm_type") &&
                    !result.isNull("confirm_type")) {
                // Only the value PUSH, in any letter case, selects online confirmation. Any other
                // present string gives Offline, and an absent key leaves the default.
                transaction.typeConfirmation = result.getString("confirm_type").equalsIgnoreCase("PUSH") ?
                        PCTransaction.PCTypeConfirmation.Online : PCTransaction.PCTypeConfirmation.Offline;
            }

            if (result.has("confirm_code_length") &&
                    !result.isNull("confirm_code_length")) {
                transaction.confirmationCodeLength = Utilities.parseIntDigits(result.getString("confirm_code_length"));
            }

            if (result.has("extended_check") &&
                    !result.isNull("extended_check")) {
                transaction.extendedCheck = Utilities.parseBoolean(result.getString("extended_check"));
            }

            if (result.has("autosign_enabled") &&
                    !result.isNull("autosign_enabled")) {
                transaction.autosignEnabled = Utilities.parseBoolean(result.getString("autosign_enabled"));
            }

            if (result.has("text") &&
                    !result.isNull("text")) {
                transaction.transactionText = result.getString("text");
                // The text render type is read only when text exists, and a missing or null render
                // type means the text is treated as raw.
                if (!result.has("text_render_type") ||
                    result.isNull("text_render_type")) {
                    transaction.textRenderType = PCRenderType.raw;
                } else {
                    try {
                        // valueOf needs the exact enum constant name, so a differently cased or
                        // unknown value throws. It is logged and falls back to raw instead of
                        // failing the whole parse.
                        transaction.textRenderType = PCRenderType.valueOf(
                                result.getString("text_render_type"));
                    } catch (Exception ex) {
                        Logger.logErrorWithThrowable(logTag, "Unknown render type of transaction text", ex);
                        transaction.textRenderType = PCRenderType.raw;
                    }
                }
            }

            if (result.has("snippet_text") &&
                    !result.isNull("snippet_text")) {
                transaction.snippet = result.getString("snippet_text");
                // Same rule as for the text: the snippet render type applies only alongside a
                // snippet and defaults to raw.
                if (!result.has("snippet_render_type") ||
                        result.isNull("snippet_render_type")) {
                    transaction.snippetRenderType = PCRenderType.raw;
                } else {
                    try {
                        transaction.snippetRenderType = PCRenderType.valueOf(
                                result.getString("snippet_render_type"));
                    } catch (Exception ex) {
                        Logger.logErrorWithThrowable(logTag, "Unknown render type of snippet", ex);
                        transaction.snippetRenderType = PCRenderType.raw;
                    }
                }
            }

            if (result.has("paycontrol_transaction_version") &&
                    !result.isNull("paycontrol_transaction_version")) {
                transaction.transactionVersion = result.getString("paycontrol_transaction_version");
            }

            // Read after the longer key, so when both version keys are present this one wins.
            if (result.has("pc_transaction_version") &&
                    !result.isNull("pc_transaction_version")) {
                transaction.transactionVersion = result.getString("pc_transaction_version");
            }

            if (result.has("system_id") &&
                    !result.isNull("system_id")) {
                transaction.systemId = result.getString("system_id");
            }

            if (result.has("user_id") &&
                    !result.isNull("user_id")) {
                transaction.userId = result.getString("user_id");
            }

            if (result.has("transaction_id") &&
                    !result.isNull("transaction_id")) {
                transaction.transactionId = result.getString("transaction_id");
            }

            if (result.has("app_extra") &&
                    !result.isNull("app_extra")) {
                transaction.appExtra = result.getString("app_extra");
            }
            // Computed after all fields are set because it depends on the filled text.
            // storedBinaryData is passed as it stands on the new transaction.
            transaction.dataType = Utilities.getTransactionDataType(transaction.storedBinaryData, transaction.transactionText);

            return transaction;
        } catch (Exception ex) {
            // Any exception thrown while reading fields, from the JSON library or the Utilities
            // helpers, ends in null rather than a partly filled transaction.
            Logger.logErrorWithThrowable(logTag, "Caught exception while parsing transaction", ex);
            return null;
        }
    }
}
