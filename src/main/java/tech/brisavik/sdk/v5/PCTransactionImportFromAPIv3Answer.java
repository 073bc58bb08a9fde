/*
 * Builds a PCTransaction from the body of an online answer and always marks it for online
 * confirmation. The JSON object obtained from the answer is read in one of two layouts: when it
 * holds a transaction_data object, most fields come from that object; otherwise they come from the
 * object itself, under partly different key names. Each field is set only when its key is present
 * and not JSON null, so absent keys leave the PCTransaction defaults. Any exception during parsing
 * is logged and turns the whole result into null instead of a partial transaction.
 */
package tech.brisavik.sdk.v5;

import android.util.Base64;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCRenderType;

class PCTransactionImportFromAPIv3Answer implements TransactionParser {
    @Override
    public PCTransaction parseTransaction(String answerBody) {
        // Null or empty bodies return null without logging, the same result that a parse failure
        // gives.
        if (answerBody == null || answerBody.isEmpty()) return null;

        PCTransaction transaction;

        // The try covers everything through the dataType step, so a wrong value type, bad Base64
        // or uncaught unknown enum name anywhere below ends in the catch at the bottom and returns
        // null.
        try {
            transaction = new PCTransaction();
            transaction.typeConfirmation = PCTransaction.PCTypeConfirmation.Online;

            // The answer may carry the data nested in "transaction_data" or at the top level
            JSONObject transactionData = Utilities.getNestedJson(answerBody, "answer", "transaction_data");
            Logger.logInfo("PCTransactionImportFromAPIv3Answer", "getTransactionData::result = " + transactionData);

            // confirm_code_length is read from the outer object first; if the nested object also
            // carries it, the nested read below overwrites it, so the nested value wins when both
            // exist.
            if (transactionData.has("confirm_code_length") && !transactionData.isNull("confirm_code_length"))
                transaction.confirmationCodeLength = Utilities.parseIntDigits(transactionData.getString("confirm_code_length"));

            // A non-null transaction_data key selects the nested layout; getJSONObject throws when
            // that value is not an object, which ends the parse with null.
            if (transactionData.has("transaction_data") && !transactionData.isNull("transaction_data")) {
                JSONObject nestedTransactionData = transactionData.getJSONObject("transaction_data");

                Logger.logInfo("PCTransactionImportFromAPIv3Answer", "getTransactionData::transaction:: = " + transaction);

                if (nestedTransactionData.has("confirm_code_length") && !nestedTransactionData.isNull("confirm_code_length"))
                    transaction.confirmationCodeLength = Utilities.parseIntDigits(nestedTransactionData.getString("confirm_code_length"));
                if (nestedTransactionData.has("extended_check") && !nestedTransactionData.isNull("extended_check"))
                    transaction.extendedCheck = Utilities.parseBoolean(nestedTransactionData.getString("extended_check"));
                if (nestedTransactionData.has("autosign_enabled") && !nestedTransactionData.isNull("autosign_enabled"))
                    transaction.autosignEnabled = Utilities.parseBoolean(nestedTransactionData.getString("autosign_enabled"));

                // In this layout the text arrives under transaction_text, while the other branch
                // reads it from text; a render type is set only when the text itself is present,
                // and defaults to raw when none is sent.
                if (nestedTransactionData.has("transaction_text") && !nestedTransactionData.isNull("transaction_text")) {
                    transaction.transactionText = nestedTransactionData.getString("transaction_text");
                    if (nestedTransactionData.has("text_render_type") && !nestedTransactionData.isNull("text_render_type")) {
                        // An unrecognised render type name is caught here and downgraded to raw,
                        // so a bad render type does not discard the transaction.
                        try {
                            transaction.textRenderType = PCRenderType.valueOf(nestedTransactionData.getString("text_render_type"));
                        } catch (Exception e) {
                            Logger.logErrorWithThrowable("PCTransactionImportFromAPIv3Answer", "Unknown render type of transaction text", e);
                            transaction.textRenderType = PCRenderType.raw;
                        }
                    } else {
                        transaction.textRenderType = PCRenderType.raw;
                    }
                }

                if (nestedTransactionData.has("snippet_text") && !nestedTransactionData.isNull("snippet_text")) {
                    transaction.snippet = nestedTransactionData.getString("snippet_text");
                    if (nestedTransactionData.has("snippet_render_type") && !nestedTransactionData.isNull("snippet_render_type")) {
                        try {
                            transaction.snippetRenderType = PCRenderType.valueOf(nestedTransactionData.getString("snippet_render_type"));
                        } catch (Exception e) {
                            Logger.logErrorWithThrowable("PCTransactionImportFromAPIv3Answer", "Unknown render type of snippet", e);
                            transaction.snippetRenderType = PCRenderType.raw;
                        }
                    } else {
                        transaction.snippetRenderType = PCRenderType.raw;
                    }
                }

                // Inline binary data exists only in the nested layout and is decoded from standard
                // Base64 before being appended; an empty string is skipped, so nothing is appended
                // for it.
                if (nestedTransactionData.has("binary_data") && !nestedTransactionData.isNull("binary_data") && !nestedTransactionData.getString("binary_data").isEmpty())
                    transaction.appendBinaryData(Base64.decode(nestedTransactionData.getString("binary_data"), Base64.DEFAULT));
                // Here an unknown type name is not caught, so it reaches the outer catch and the
                // parse returns null; the other layout maps it to UNDEFINED instead.
                if (nestedTransactionData.has("type") && !nestedTransactionData.isNull("type"))
                    transaction.type = PCTransaction.TransactionType.valueOf(nestedTransactionData.getString("type"));
                if (nestedTransactionData.has("cms_authenticated_attributes") && !nestedTransactionData.isNull("cms_authenticated_attributes"))
                    transaction.cmsAuthenticatedAttributes = Base64.decode(nestedTransactionData.getString("cms_authenticated_attributes"), Base64.DEFAULT);
                if (nestedTransactionData.has("app_extra") && !nestedTransactionData.isNull("app_extra"))
                    transaction.appExtra = nestedTransactionData.getString("app_extra");
            } else {
                // In this layout an unknown text or snippet render type name throws out of valueOf
                // and makes the whole parse return null, unlike the nested branch, which falls
                // back to raw.
                if (transactionData.has("text") && !transactionData.isNull("text")) {
                    transaction.transactionText = transactionData.getString("text");
                    if (transactionData.has("text_render_type") && !transactionData.isNull("text_render_type"))
                        transaction.textRenderType = PCRenderType.valueOf(transactionData.getString("text_render_type"));
                    else
                        transaction.textRenderType = PCRenderType.raw;
                }

                if (transactionData.has("snippet_text") && !transactionData.isNull("snippet_text")) {
                    transaction.snippet = transactionData.getString("snippet_text");
                    if (transactionData.has("snippet_render_type") && !transactionData.isNull("snippet_render_type"))
                        transaction.snippetRenderType = PCRenderType.valueOf(transactionData.getString("snippet_render_type"));
                    else
                        transaction.snippetRenderType = PCRenderType.raw;
                }

                // Only this layout sets binaryDataUrl, which the dataType calculation below
                // receives; in the nested layout it keeps its default.
                if (transactionData.has("binary_data_url") && !transactionData.isNull("binary_data_url"))
                    transaction.binaryDataUrl = transactionData.getString("binary_data_url");

                if (transactionData.has("extended_check") && !transactionData.isNull("extended_check"))
                    transaction.extendedCheck = Utilities.parseBoolean(transactionData.getString("extended_check"));
                if (transactionData.has("autosign_enabled") && !transactionData.isNull("autosign_enabled"))
                    transaction.autosignEnabled = Utilities.parseBoolean(transactionData.getString("autosign_enabled"));

                // An unknown type is logged as a warning and stored as UNDEFINED, so the
                // transaction is still returned.
                if (transactionData.has("type") && !transactionData.isNull("type"))
                {
                    try
                    {
                        transaction.type = PCTransaction.TransactionType.valueOf(transactionData.getString("type"));
                    }
                    catch (Exception e)
                    {
                        transaction.type = PCTransaction.TransactionType.UNDEFINED;

                        Logger.logWarningWithThrowable("PCTransactionImportFromAPIv3Answer", "Unknown transaction type", e);
                    }
                }

                // The attributes are decoded from Base64 into raw bytes; malformed Base64 makes
                // decode throw, and the parse returns null.
                if (transactionData.has("cms_authenticated_attributes") && !transactionData.isNull("cms_authenticated_attributes"))
                    transaction.cmsAuthenticatedAttributes = Base64.decode(transactionData.getString("cms_authenticated_attributes"), Base64.DEFAULT);
                if (transactionData.has("app_extra") && !transactionData.isNull("app_extra"))
                    transaction.appExtra = transactionData.getString("app_extra");
            }

            // This must run after both branches, because it depends on the final binaryDataUrl
            // and transactionText.
            transaction.dataType = Utilities.getTransactionDataType(transaction.binaryDataUrl, transaction.transactionText);
        } catch (Exception e) {
            // Every failure lands here, including a null transactionData from the nested lookup,
            // whose first has call would throw; the partly filled transaction is dropped.
            Logger.logErrorWithThrowable("PCTransactionImportFromAPIv3Answer", "Caught exception while parsing transaction", e);
            return null;
        }

        return transaction;
    }
}
