/*
 * Parses a JSON string into a PCUser by copying its top-level fields into a PCUser.Builder, then
 * adding optional extended-auth methods and code intervals taken from a nested "system_settings"
 * object. Each import gets a fresh random UUID and storage version 5. Whether "key_content" is
 * present picks the path. If it is, the raw keys are imported into the built user, which is marked
 * activated. If not, the base64 "encrypted_key_content" goes to the builder and the user stays not
 * activated. Any exception makes importUser return null.
 */
package tech.brisavik.sdk.v5;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imports a user from a JSON description with fields such as
 * "system_id", "user_name", "user_id", "encrypted_key_content" or "key_content",
 * "pc_external_url", "key_flags", "pc_key_version", "pc_api_version" and "expiration_timestamp".
 */

class PCUserImportFromJSONv3 implements PCUserImporter {
    private static final String TAG = "PCUserImportFromJSONv3";

    PCUserImportFromJSONv3() {

    }

    @Override
    public PCUser importUser(String input) {
        // Null or empty input returns null before any JSON parsing is tried.
        if (input == null || input.isEmpty()) {
            return null;
        }
        PCUser user;
        try {
            LogSystem.d(TAG, "Importing user from json");
            JSONObject jsonObject = new JSONObject(input);
            PCUser.Builder builder = new PCUser.Builder();

            builder.systemId(Utilities.getString(jsonObject, "system_id"))
                    .systemName(Utilities.getString(jsonObject, "system_name"))
                    .suggestedUserName(Utilities.getString(jsonObject, "user_name"))
                    .userId(Utilities.getString(jsonObject, "user_id"))
                    .pcInteractionUrl(Utilities.getString(jsonObject, "pc_external_url"))
                    .keyVersion(Utilities.getInt(jsonObject, "pc_key_version"))
                    .apiVersion(Utilities.getInt(jsonObject, "pc_api_version"))
                    .keyFlags(Utilities.getInt(jsonObject, "key_flags"))
                    .expirationDate(Utilities.getString(jsonObject, "expiration_timestamp"))
            ;
            if (jsonObject.has("ext_auth_available_methods")
                    && !jsonObject.isNull("ext_auth_available_methods")) {
                JSONArray availableExtAuthMethodsJSONArray = jsonObject.getJSONArray("ext_auth_available_methods");
                // The array keeps the JSON array's length, and a name that getExtendedAuthMethods
                // maps to null leaves its slot null. For example, three names where only the
                // second is unrecognised give a three-slot array with slot 1 null.
                PCUser.ExtendedAuthMethods[] availableExtAuthMethods = new PCUser.ExtendedAuthMethods[availableExtAuthMethodsJSONArray.length()];
                for (int i = 0; i < availableExtAuthMethodsJSONArray.length(); i++) {
                    PCUser.ExtendedAuthMethods am = PCUser.ExtendedAuthMethods.getExtendedAuthMethods(availableExtAuthMethodsJSONArray.getString(i));
                    if (am != null) {
                        availableExtAuthMethods[i] = am;
                    }
                }
                builder.extAuthAvailableMethods(availableExtAuthMethods);
            }
            if (jsonObject.has("system_settings") && !jsonObject.isNull("system_settings")) {
                JSONObject systemSettings = jsonObject.getJSONObject("system_settings");
                // Each interval is set only when its key exists. If getInt throws on a non-numeric
                // value, the outer catch turns that into a null result.
                if (systemSettings.has("auth_code_time_sampling_interval")) {
                    builder.authCodeExpirationInterval(systemSettings.getInt("auth_code_time_sampling_interval"));
                }
                if (systemSettings.has("confirm_code_time_sampling_interval")) {
                    builder.confirmCodeExpirationInterval(systemSettings.getInt("confirm_code_time_sampling_interval"));
                }
            }
            builder.uuid(UUID.randomUUID().toString()).storageVersion(5);
            if (jsonObject.has("key_content")) {
                builder.activate(PCUser.ActivationState.ACTIVATED);
                // importRawKeys is a call on the built user, so build must run first. The key text
                // is trimmed before base64 decoding.
                user = builder.build();
                user.importRawKeys(ByteConverter.base64ToByte(Utilities.getString(jsonObject, "key_content").trim()));
            } else {
                builder.activate(PCUser.ActivationState.NOT_ACTIVATED);
                // On this path the encrypted key is handed to the builder before build, unlike the
                // raw-key path above.
                builder.encryptedKeyValue(ByteConverter.base64ToByte(Utilities.getString(jsonObject, "encrypted_key_content")));
                user = builder.build();
            }
        } catch (Exception e) {
            // Any exception from parsing, decoding or key import is swallowed and reported as
            // null.
            return null;
        }
        return user;
    }
}
