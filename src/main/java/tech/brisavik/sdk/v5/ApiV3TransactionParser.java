/*
 * Builds an online PCTransaction from an API v3 JSON answer, reading the object at
 * answer.transaction_data. Two layouts are accepted. If that object holds its own transaction_data
 * object, the fields are read from the inner object. Otherwise they are read from the object
 * itself using partly different keys, such as "text" in place of "transaction_text". Absent or
 * null keys leave the matching fields untouched. Any exception during parsing is logged and makes
 * the whole method return null, which the caller must handle.
 */
package tech.brisavik.sdk.v5;

import android.util.Base64;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCRenderType;

class ApiV3TransactionParser implements TransactionParser {

    @Override
    public PCTransaction parseTransaction(String answerString) {
        // A null or empty answer returns null at once, before any logging or JSON work.
        if (answerString == null || answerString.isEmpty()) return null;
        try {
            PCTransaction transaction = new PCTransaction();
            transaction.typeConfirmation = PCTransaction.PCTypeConfirmation.Online;
            // Get transaction data
            JSONObject result = Utilities.getNestedJson(answerString, "answer", "transaction_data");
            Logger.logDebug("PCTransactionImportFromAPIv3Answer", "getTransactionData::result = " + result);
            // A confirm_code_length at this level is read first. In the nested layout it is
            // overwritten when the inner object also carries one.
            if (result.has("confirm_code_length") && !result.isNull("confirm_code_length")) {
                transaction.confirmationCodeLength = Utilities.parseIntDigits(result.getString("confirm_code_length"));
            }
            // The presence of a non-null inner transaction_data is the only thing that selects the
            // nested layout over the flat one.
            if (result.has("transaction_data") && !result.isNull("transaction_data")) {
                JSONObject obj = result.getJSONObject("transaction_data");
                Logger.logDebug("PCTransactionImportFromAPIv3Answer", "getTransactionData::transaction:: = " + transaction);
                if (obj.has("confirm_code_length") && !obj.isNull("confirm_code_length")) {
                    transaction.confirmationCodeLength = Utilities.parseIntDigits(obj.getString("confirm_code_length"));
                }
                if (obj.has("extended_check") && !obj.isNull("extended_check")) {
                    transaction.extendedCheck = Utilities.parseBoolean(obj.getString("extended_check"));
                }
                if (obj.has("autosign_enabled") && !obj.isNull("autosign_enabled")) {
                    transaction.autosignEnabled = Utilities.parseBoolean(obj.getString("autosign_enabled"));
                }
                if (obj.has("transaction_text") && !obj.isNull("transaction_text")) {
                    transaction.transactionText = obj.getString("transaction_text");
                    if (obj.has("text_render_type") && !obj.isNull("text_render_type")) {
                        try {
                            transaction.textRenderType = PCRenderType.valueOf(obj.getString("text_render_type"));
                        } catch (Exception ex) {
                            Logger.logErrorWithThrowable("PCTransactionImportFromAPIv3Answer", "Unknown render type of transaction text", ex);
                            transaction.textRenderType = PCRenderType.raw;
                        }
                    } else {
                        transaction.textRenderType = PCRenderType.raw;
                    }
                }
                if (obj.has("snippet_text") && !obj.isNull("snippet_text")) {
                    transaction.snippet = obj.getString("snippet_text");
                    if (obj.has("snippet_render_type") && !obj.isNull("snippet_render_type")) {
                        try {
                            transaction.snippetRenderType = PCRenderType.valueOf(obj.getString("snippet_render_type"));
                        } catch (Exception ex) {
                            Logger.logErrorWithThrowable("PCTransactionImportFromAPIv3Answer", "Unknown render type of snippet", ex);
                            transaction.snippetRenderType = PCRenderType.raw;
                        }
                    } else {
                        transaction.snippetRenderType = PCRenderType.raw;
                    }
                }
                // An empty binary_data string is skipped, so appendBinaryData is only called with
                // decoded bytes. Invalid Base64 throws and leads to a null return.
                if (obj.has("binary_data") && !obj.isNull("binary_data")) {
                    String dataString = obj.getString("binary_data");
                    if (!dataString.isEmpty()) {
                        transaction.appendBinaryData(Base64.decode(dataString, Base64.DEFAULT));
                    }
                }
                if (obj.has("type") && !obj.isNull("type")) {
                    // Here valueOf has no local catch, so an unknown type makes the whole parse
                    // return null. The flat layout instead falls back to UNDEFINED.
                    transaction.type = PCTransaction.TransactionType.valueOf(obj.getString("type"));
                }
                if (obj.has("cms_authenticated_attributes") && !obj.isNull("cms_authenticated_attributes")) {
                    transaction.cmsAuthenticatedAttributes = Base64.decode(obj.getString("cms_authenticated_attributes"), Base64.DEFAULT);
                }
                if (obj.has("app_extra") && !obj.isNull("app_extra")) {
                    transaction.appExtra = obj.getString("app_extra");
                }
            } else {
                if (result.has("text") && !result.isNull("text")) {
                    transaction.transactionText = result.getString("text");
                    if (result.has("text_render_type") && !result.isNull("text_render_type")) {
                        // Unlike the nested layout, an unknown render type in this layout is not
                        // caught here, so the outer catch returns null for the whole transaction.
                        transaction.textRenderType = PCRenderType.valueOf(result.getString("text_render_type"));
                    } else {
                        transaction.textRenderType = PCRenderType.raw;
                    }
                }
                if (result.has("snippet_text") && !result.isNull("snippet_text")) {
                    transaction.snippet = result.getString("snippet_text");
                    if (result.has("snippet_render_type") && !result.isNull("snippet_render_type")) {
                        transaction.snippetRenderType = PCRenderType.valueOf(result.getString("snippet_render_type"));
                    } else {
                        transaction.snippetRenderType = PCRenderType.raw;
                    }
                }
                // Only this layout sets binaryDataUrl, storing a URL rather than the data itself.
                if (result.has("binary_data_url") && !result.isNull("binary_data_url")) {
                    transaction.binaryDataUrl = result.getString("binary_data_url");
                }
                if (result.has("extended_check") && !result.isNull("extended_check")) {
                    transaction.extendedCheck = Utilities.parseBoolean(result.getString("extended_check"));
                }
                if (result.has("autosign_enabled") && !result.isNull("autosign_enabled")) {
                    transaction.autosignEnabled = Utilities.parseBoolean(result.getString("autosign_enabled"));
                }
                // An unknown type in this layout keeps the transaction, marking it UNDEFINED and
                // logging a warning.
                if (result.has("type") && !result.isNull("type")) {
                    try {
                        transaction.type = PCTransaction.TransactionType.valueOf(result.getString("type"));
                    } catch (Exception ex) {
                        transaction.type = PCTransaction.TransactionType.UNDEFINED;
                        Logger.logWarningWithThrowable("PCTransactionImportFromAPIv3Answer", "Unknown transaction type", ex);
                    }
                }

                if (result.has("cms_authenticated_attributes") && !result.isNull("cms_authenticated_attributes")) {
                    transaction.cmsAuthenticatedAttributes = Base64.decode(result.getString("cms_authenticated_attributes"), Base64.DEFAULT);
                }
                if (result.has("app_extra") && !result.isNull("app_extra")) {
                    transaction.appExtra = result.getString("app_extra");
                }
            }
            // The data type is worked out last, after both layouts have had a chance to set
            // binaryDataUrl and transactionText. That lets Utilities.getTransactionDataType see
            // their final values.
            transaction.dataType = Utilities.getTransactionDataType(transaction.binaryDataUrl, transaction.transactionText);
            return transaction;
        } catch (Exception ex) {
            Logger.logErrorWithThrowable("PCTransactionImportFromAPIv3Answer", "Caught exception while parsing transaction", ex);
            return null;
        }
    }
}
