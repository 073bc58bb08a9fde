/*
 * Builds a PCUser from a JSON key document. Plain fields are copied through Utilities helpers, and
 * optional sections fill the authentication methods, code intervals, credentials salt and renewal
 * state. The key material then decides the activation state. A fresh random handle seed is made on
 * each import, so importing the same JSON twice gives users with different seeds. The result is
 * null if no key source is present, if a GOST key is used on Android below N, if the salt cannot
 * be read, or if any exception is thrown.
 */
package tech.brisavik.sdk.v5;

import android.os.Build;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class JsonV3UserImporter implements UserImporter {
    @Override
    public PCUser parseUser(String importSource) {
        if (importSource == null || importSource.isEmpty()) {
            return null;
        }

        try {
            Logger.logDebug("PCUserImportFromJSONv3", "Importing user from json");

            JSONObject json = new JSONObject(importSource);
            // Flags are kept in a local because they also gate the credentials salt below.
            int keyVersion = Utilities.getIntOrZero(json, "pc_key_version");
            int flags = Utilities.getIntOrZero(json, "key_flags");

            PCUser user = new PCUser();
            user.systemId = Utilities.getStringOrNull(json, "system_id");
            user.systemName = Utilities.getStringOrNull(json, "system_name");
            user.suggestedUserName = Utilities.getStringOrNull(json, "user_name");
            user.userId = Utilities.getStringOrNull(json, "user_id");
            user.pcExternalUrl = Utilities.getStringOrNull(json, "pc_external_url");
            user.keyVersion = keyVersion;
            user.keyIndex = Utilities.getIntOrZero(json, "key_index");
            user.apiVersion = Utilities.getIntOrZero(json, "pc_api_version");
            user.flags = flags;

            user.expirationDate = SdkHelper.parseDate(Utilities.getStringOrNull(json, "expiration_timestamp"));

            if (json.has("ext_auth_available_methods") &&
                !json.isNull("ext_auth_available_methods")) {

                JSONArray array = json.getJSONArray("ext_auth_available_methods");
                // The array has one slot per input entry. An entry that fromValue does not
                // recognise leaves its slot null, so callers may see null elements.
                user.extAuthAvailableMethods = new PCUser.ExtendedAuthMethods[array.length()];
                for (int index = 0; index < array.length(); ++index) {
                    PCUser.ExtendedAuthMethods method = PCUser.ExtendedAuthMethods.fromValue(array.getString(index));
                    if (method != null) {
                        user.extAuthAvailableMethods[index] = method;
                    }
                }
            }

            if (json.has("system_settings") &&
                !json.isNull("system_settings")) {
                JSONObject nested = json.getJSONObject("system_settings");
                // Each interval is stored only if its own key exists. getInt throws on a null or
                // non-numeric value, which aborts the whole import.
                if (nested.has("auth_code_time_sampling_interval")) {
                    user.codeExpirationIntervals.put(PCUser.PCCodeType.PC_CODE_TYPE_AUTH, nested.getInt("auth_code_time_sampling_interval"));
                }
                if (nested.has("confirm_code_time_sampling_interval")) {
                    user.codeExpirationIntervals.put(PCUser.PCCodeType.PC_CODE_TYPE_SIGN, nested.getInt("confirm_code_time_sampling_interval"));
                }
            }

            // The salt is taken only when the key flags require online credentials; otherwise it
            // is ignored even if present.
            if (KeyFlags.areOnlineCredentialsRequired(flags)) {
                if (json.has("credentials_salt") && !json.isNull("credentials_salt")) {
                    try {
                        user.credentialsSalt = json.getString("credentials_salt");
                    } catch (Exception ex) {
                        Logger.logErrorWithThrowable("PCUserImportFromJSONv3", "Failed to parse credentials salt", ex);
                        return null;
                    }
                }
            }

            if (json.has("is_delayed") &&
                !json.isNull("is_delayed")) {
                user.pendingRenewal = json.getBoolean("is_delayed");
            }

            user.handleSeed = UUID.randomUUID().toString();

            // A missing type key defaults to ECDSA.
            if (json.has("type")) {
                user.type = Utilities.getIntOrZero(json, "type");
            } else {
                user.type = PCUser.PCUSER_TYPE_ECDSA;
            }
            // Type 1 keys use GOST algorithms
            if (user.type == PCUser.PCUSER_TYPE_GOST &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Logger.logError("PCUserImportFromJSONv3", "Cannot use keys with GOST algorithms on old devices");
                return null;
            }
            // Key sources are tried in a fixed order. Raw key_content makes the user ACTIVATED at
            // once, while either encrypted form leaves it NOT_ACTIVATED.
            if (json.has("key_content")) {
                user.activationState = PCUser.ActivationState.ACTIVATED;
                user.importRawKeys(ByteConverter.base64ToByte(Utilities.getStringOrNull(json, "key_content").trim()));
            } else if (json.has("encrypted_key")) {
                JSONObject result = json.getJSONObject("encrypted_key");
                user.activationState = PCUser.ActivationState.NOT_ACTIVATED;
                byte[] encKey = ByteConverter.base64ToByte(Utilities.getStringOrNull(result, "data"));
                // The decoded blob is split in half: the first half is the encrypted HMAC key and
                // the second becomes kAuth. For 64 bytes that is 0..32 and 32..64, and an odd
                // length such as 65 gives 32 and 33 bytes.
                user.setEncryptedHmacKey(KeyHandleStore.copyRange(encKey, 0, encKey.length / 2));
                user.kAuth = KeyHandleStore.copyRange(encKey, encKey.length / 2, encKey.length);
                user.kekIv = ByteConverter.base64ToByte(Utilities.getStringOrNull(result, "iv"));
                user.kekHmac = ByteConverter.base64ToByte(Utilities.getStringOrNull(result, "hmac"));
            } else if (json.has("encrypted_key_content")) {
                user.activationState = PCUser.ActivationState.NOT_ACTIVATED;
                byte[] encKey = ByteConverter.base64ToByte(Utilities.getStringOrNull(json, "encrypted_key_content"));
                user.setEncryptedHmacKey(KeyHandleStore.copyRange(encKey, 0, encKey.length / 2));
                user.kAuth = KeyHandleStore.copyRange(encKey, encKey.length / 2, encKey.length);
            } else {
                Logger.logError("PCUserImportFromJSONv3", "Neither 'key_content', nor 'encrypted_key_content', nor 'encrypted_key'");
                return null;
            }

            // Activation code length is optional and keeps its default when absent or null.
            if (json.has("kek_digits") && !json.isNull("kek_digits")) {
                user.activationCodeLength = json.getInt("kek_digits");
            }
            return user;
        } catch (Exception ex) {
            // Errors are logged and fall through to the final null.
            Logger.logErrorWithThrowable("PCUserImportFromJSONv3", "Failed to import PCUser", ex);
        }
        return null;
    }
}
