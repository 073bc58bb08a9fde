/*
 * Rebuilds a PCTransaction from a deep-link URI. The URI is URL-decoded, everything after the
 * transaction JSON marker is parsed as a JSON object, and its fields are copied into a new
 * transaction. A null or empty URI yields null, and so does any exception, which is logged first.
 * DeepLinkEnum supplies the marker strings, so the link must carry the form built from its
 * transaction constant.
 */
package tech.brisavik.sdk.v5;

import java.net.URLDecoder;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCRenderType;

class PCTransactionImportFromDeepLink implements PCTransactionImporter {
    private static final String TAG = PCTransactionImportFromDeepLink.class.getSimpleName();

    PCTransactionImportFromDeepLink() {
    }

    @Override
    public PCTransaction getTransactionData(final String uri) {
        if (uri == null || uri.isEmpty())
            return null;
        try {
            final PCTransaction transaction = new PCTransaction();
            String s = URLDecoder.decode(uri, "UTF-8");
            String json = s.substring(s.indexOf(DeepLinkEnum.transaction.json()) + DeepLinkEnum.transaction.json().length());
            final JSONObject transactionOb = new org.json.JSONObject(json);
            transaction.transactionId = Utilities.getString(transactionOb, "transaction_id");
            transaction.userId = Utilities.getString(transactionOb, "user_id");
            transaction.systemId = Utilities.getString(transactionOb, "system_id");
            transaction.transactionText = Utilities.getString(transactionOb, "text");
            transaction.confirmationCodeLength = Utilities.getInt(transactionOb, "confirm_code_length");
            transaction.extendedCheck = Utilities.getBool(transactionOb, "extended_check");
            if (transactionOb.has("paycontrol_transaction_version") && !transactionOb.isNull("paycontrol_transaction_version"))
                transaction.transactionVersion = Utilities.getString(transactionOb, "paycontrol_transaction_version");
            // This key is read after the older one, so it wins when both are present. Only this
            // key also marks the data type as text.
            if (transactionOb.has("pc_transaction_version") && !transactionOb.isNull("pc_transaction_version")) {
                transaction.transactionVersion = Utilities.getString(transactionOb, "pc_transaction_version");
                transaction.dataType = PCTransaction.TransactionDataType.Text;
            }
            transaction.typeConfirmation = Utilities.getString(transactionOb, "confirm_type").equalsIgnoreCase("PUSH") ? PCTransaction.PCTypeConfirmation.Online : PCTransaction.PCTypeConfirmation.Offline;
            // The render type is optional. When it is absent the field keeps whatever the new
            // transaction starts with.
            String text_render_type = Utilities.getString(transactionOb, "text_render_type");
            if (text_render_type != null)
                transaction.textRenderType = PCRenderType.valueOf(text_render_type);
            return transaction;
        } catch (Exception ex) {
            e("Cannot import transaction", ex);
        }
        return null;
    }

    /**
     * Each constant pairs a link path with its JSON parameter name. For example, transaction.key()
     * gives "://transaction?" and transaction.json() gives "transaction_json=".
     */
    enum DeepLinkEnum {
        user_key("key_json"),
        transaction("transaction_json"),
        update_requisites("update_requisites_json");

        public final String json;

        DeepLinkEnum(String json) {
            this.json = json;
        }


        public String key() {
            return "://" + name() + "?";
        }

        public String json() {
            return getJson() + "=";
        }

        public String getJson() {
            return json;
        }

    }
}
