package tech.brisavik.sdk.v5;

import java.net.URLDecoder;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a user from a deep link without registering it.
 */
class PCUserImportFromDeepLink implements PCUserImporter {
    private final static String TAG = "PCUserImportFromDeepLink";

    /**
     * Create a new PCUser object with a key extracted from data.
     * Don't save user in internal PCSDK object (PCUsersManager)
     *
     * @param data deep link containing the user key data
     * @return imported user or null if the data could not be parsed
     */
    @Override
    public PCUser importUser(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }

        try {

            PCUser.Builder newUserBuilder = new PCUser.Builder();

            // The whole link is URL-decoded before the user key marker is searched. The JSON
            // object is everything after that marker.
            data = URLDecoder.decode(data, "UTF-8");

            //Extracting user data from string
            String newKeyUser = data.substring(data.indexOf(PCTransactionImportFromDeepLink.DeepLinkEnum.user_key.json()) +
                    PCTransactionImportFromDeepLink.DeepLinkEnum.user_key.json()
                            .length());
            JSONObject jO = new JSONObject(newKeyUser);
            newUserBuilder.systemId(Utilities.getString(jO, "system_id"));
            newUserBuilder.systemName(Utilities.getString(jO, "system_name"));
            newUserBuilder.userId(Utilities.getString(jO, "user_id"));

            String urlString = Utilities.getString(jO, "pc_external_url");
            newUserBuilder.pcInteractionUrl(urlString);

            newUserBuilder.keyVersion(Utilities.getInt(jO, "pc_key_version"));
            newUserBuilder.apiVersion(Utilities.getInt(jO, "pc_api_version"));
            newUserBuilder.keyFlags(Utilities.getInt(jO, "key_flags"));
            newUserBuilder.expirationDate(Utilities.getString(jO, "expiration_timestamp"));

            if (jO.has("ext_auth_available_methods") && !jO.isNull("ext_auth_available_methods")) {
                JSONArray methods = jO.getJSONArray("ext_auth_available_methods");
                // The array length equals the input length. Method names not recognised leave null
                // entries.
                PCUser.ExtendedAuthMethods[] res = new PCUser.ExtendedAuthMethods[methods.length()];
                for (int i = 0; i < methods.length(); i++) {
                    PCUser.ExtendedAuthMethods Em = PCUser.ExtendedAuthMethods.getExtendedAuthMethods(methods.getString(i));
                    if (Em != null) {
                        res[i] = Em;
                    }
                }
                newUserBuilder.extAuthAvailableMethods(res);
            }

            if (jO.has("system_settings") && !jO.isNull("system_settings")) {
                JSONObject settings = jO.getJSONObject("system_settings");
                // Each interval is set only when its key is present. Otherwise the builder keeps
                // its own value.
                if (settings.has("auth_code_time_sampling_interval"))
                {
                    newUserBuilder.authCodeExpirationInterval(settings.getInt("auth_code_time_sampling_interval"));
                }
                if (settings.has("confirm_code_time_sampling_interval"))
                {
                    newUserBuilder.confirmCodeExpirationInterval(settings.getInt("confirm_code_time_sampling_interval"));
                }
            }

            //Assigning uuid and storage version
            newUserBuilder.uuid(UUID.randomUUID().toString());
            // Every import gets a new random uuid, so importing the same link twice gives two
            // users with different uuids.
            newUserBuilder.storageVersion(5);


            final PCUser newUser;
            // The presence of key_content alone decides the activation state. The raw key is
            // imported into the user after it is built.
            if (jO.has("key_content")) { //If key is activated, then sets this type
                //Adding user object as activated
                newUserBuilder.activate(PCUser.ActivationState.ACTIVATED);

                //Building new PCUser object
                newUser = newUserBuilder.build();

                //Decoding the raw key content
                byte[] rawKey = ByteConverter.base64ToByte(Utilities.getString(jO, "key_content").trim());

                //Importing raw keys into user object
                newUser.importRawKeys(rawKey);
            } else { //if key is not activated yet, adds this type
                //Adding user object as NOT activated
                newUserBuilder.activate(PCUser.ActivationState.NOT_ACTIVATED);

                // Without key_content the key is kept encrypted until activation.
                newUserBuilder.encryptedKeyValue
                        (ByteConverter.base64ToByte(Utilities.getString(jO, "encrypted_key_content")));

                //Building new PCUser object
                newUser = newUserBuilder.build();
            }

            // Any exception, from decoding, JSON or the builder, is swallowed and gives null
            // without logging.
            return newUser;
        } catch (Exception e) {
            return null;
        }
    }
}
