/*
 * Rebuilds a PCUser from the JSON record that storage keeps under the StorageManager.RecordField
 * key names. Plain fields are copied with null or zero defaults. Then flags, push service type,
 * extended auth methods and key material are decoded, and the layout of the key material depends
 * on the stored key version. Public keys missing from the record are then fetched from the key
 * store by alias. Any exception during the import is logged and gives null, which the UserImporter
 * contract allows.
 */
package tech.brisavik.sdk.v5;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.StorageManager.RecordField;

class JsonUserImporter implements UserImporter {

    private static final String TAG = "PCUserImportFromStorage";

    @Override
    public PCUser parseUser(String source) {
        Logger.logVerbose(TAG, "Importing user from storage");
        // A null or empty source returns null without logging an error.
        if (source == null || source.isEmpty()) {
            return null;
        }

        try {
            JSONObject o = new JSONObject(source);
            PCUser u = new PCUser();

            // getIntOrMinusOne marks an absent flags field as -1, so an older record without
            // combined flags can be told apart from a stored flags value of 0.
            int flags = Utilities.getIntOrMinusOne(o, RecordField.KEY_KEYS_FLAG.getKey());
            int keyVersion = Utilities.getIntOrZero(o, RecordField.KEY_VERSION.getKey());

            // A record with no type, or a null type, is treated as an ECDSA user.
            if (o.has(RecordField.TYPE.getKey()) && !o.isNull(RecordField.TYPE.getKey())) {
                u.type = o.getInt(RecordField.TYPE.getKey());
            } else {
                u.type = PCUser.PCUSER_TYPE_ECDSA;
            }

            // A user read back from storage is marked as activated for both the user and its key.
            // The XML importer instead leaves the user not activated.
            u.activationState = PCUser.ActivationState.ACTIVATED;
            u.keyState = PCUser.KeyActivationState.ACTIVATED;
            u.storageId = Utilities.getStringOrNull(o, RecordField.KEY_ID.getKey());
            u.expirationDate = SdkHelper.parseDate(Utilities.getStringOrNull(o, RecordField.DATE.getKey()));
            u.keyVersion = keyVersion;
            u.keyIndex = Utilities.getIntOrZero(o, RecordField.KEY_INDEX.getKey());
            u.userId = Utilities.getStringOrNull(o, RecordField.USER_ID.getKey());
            u.name = Utilities.getStringOrNull(o, RecordField.KEY_NAME.getKey());
            u.suggestedUserName = Utilities.getStringOrNull(o, RecordField.SUGGESTED_USER_NAME.getKey());
            u.systemId = Utilities.getStringOrNull(o, RecordField.KEY_ID_SYSTEM.getKey());
            u.systemName = Utilities.getStringOrNull(o, RecordField.KEY_NAME_SYSTEM.getKey());
            // Only a stored integer of exactly 1 counts as set, so a missing value (read as 0)
            // gives false.
            u.isFingerPrintSet = Utilities.getIntOrZero(o, RecordField.KEY_FINGERPRINT_SET.getKey()) == 1;

            // Without a combined flags value, only the fingerprint bit is derived, from the
            // separate fingerprint field, on top of whatever u.flags holds after construction. For
            // example, KEY_FINGERPRINT 1 calls setFingerPrint(flags, true).
            if (flags == -1) {
                u.flags = KeyFlags.setFingerPrint(u.flags, Utilities.getIntOrZero(o, RecordField.KEY_FINGERPRINT.getKey()) == 1);
            } else {
                u.flags = flags;
            }

            u.pcExternalUrl = Utilities.getStringOrNull(o, RecordField.KEY_URL_IS.getKey());
            u.encryptingAlgorithm = Utilities.getStringOrNull(o, RecordField.ENCRYPTING_ALGORITHM.getKey());
            u.registeredPushToken = Utilities.getStringOrNull(o, RecordField.KEY_DEVICETOKEN.getKey());
            String typeStr = Utilities.getStringOrNull(o, RecordField.KEY_PUSH_SERVICE_TYPE.getKey());

            // valueOf matches the enum constant name exactly. An unknown name is logged and
            // treated like no registration, so it does not fail the whole import.
            if (typeStr == null) {
                u.registeredPushServiceType = null;
            } else {
                try {
                    u.registeredPushServiceType = PCPushServiceType.valueOf(typeStr);
                } catch (IllegalArgumentException ex) {
                    Logger.logErrorWithThrowable(TAG, "Unknown push type: " + typeStr, ex);
                    u.registeredPushServiceType = null;
                }
            }

            u.handleSeed = Utilities.getStringOrNull(o, RecordField.KEY_UUID.getKey());
            u.externalKeyAlias = Utilities.getStringOrNull(o, RecordField.KEY_EXTERNAL_ALIAS.getKey());
            u.publicKey = ByteConverter.hexStr2Bytes(Utilities.getStringOrNull(o, RecordField.PUBLIC_KEY.getKey()));
            u.autoSignPublicKey = ByteConverter.hexStr2Bytes(Utilities.getStringOrNull(o, RecordField.PUBLIC_AUTOSIGN_KEY.getKey()));
            u.signKeyAlias = Utilities.getStringOrNull(o, RecordField.ECDSA_KEY_PAIR_ALIAS.getKey());
            u.autoSignKeyAlias = Utilities.getStringOrNull(o, RecordField.ECDSA_AUTOSIGN_KEY_PAIR_ALIAS.getKey());
            u.hmacChecksum = Utilities.getStringOrNull(o, RecordField.KEY_CHECKSUM_KEY_VALUE.getKey());
            u.ecdsaChecksum = Utilities.getStringOrNull(o, RecordField.KEY_CHECKSUM_PRIVATE_KEY.getKey());
            u.autoSignChecksum = Utilities.getStringOrNull(o, RecordField.KEY_CHECKSUM_PRIVATE_AUTO_SIGN_KEY.getKey());

            if (o.has(RecordField.EXT_AUTH_AVAILABLE_METHODS.getKey()) && !o.isNull(RecordField.EXT_AUTH_AVAILABLE_METHODS.getKey())) {
                JSONArray a = o.getJSONArray(RecordField.EXT_AUTH_AVAILABLE_METHODS.getKey());
                // The array has the same length as the JSON array, and positions stay aligned. A
                // value that fromValue does not recognise leaves its slot null.
                PCUser.ExtendedAuthMethods[] list = new PCUser.ExtendedAuthMethods[a.length()];

                for (int i = 0; i < a.length(); i++) {
                    PCUser.ExtendedAuthMethods m = PCUser.ExtendedAuthMethods.fromValue(a.getString(i));

                    if (m != null) {
                        list[i] = m;
                    }
                }

                u.extAuthAvailableMethods = list;
            }

            // Below key version 6 (including 0 when the field is absent), keys are hex strings in
            // the legacy fields. From 6 on, KEY_HMAC must be an object holding base64 data, iv and
            // hmac, otherwise getJSONObject throws and the import returns null. The private and
            // auto-sign bundles are optional.
            if (keyVersion < 6) {
                u.legacyHmacKey = ByteConverter.hexStr2Bytes(Utilities.getStringOrNull(o, RecordField.KEY_HMAC.getKey()));
                u.legacyPrivateKey = ByteConverter.hexStr2Bytes(Utilities.getStringOrNull(o, RecordField.PRIVATE_KEY.getKey()));
                u.legacyAutoSignPrivateKey = ByteConverter.hexStr2Bytes(Utilities.getStringOrNull(o, RecordField.PRIVATE_AUTOSIGN_KEY.getKey()));
            } else {
                JSONObject hmacObj = o.getJSONObject(RecordField.KEY_HMAC.getKey());
                u.signKeyBundle.encryptedData = ByteConverter.base64ToByte(hmacObj.getString("data"));
                u.signKeyBundle.iv = ByteConverter.base64ToByte(hmacObj.getString("iv"));
                u.signKeyBundle.hmac = ByteConverter.base64ToByte(hmacObj.getString("hmac"));

                if (o.has(RecordField.PRIVATE_KEY.getKey()) && !o.isNull(RecordField.PRIVATE_KEY.getKey())) {
                    JSONObject privateKeyObj = o.getJSONObject(RecordField.PRIVATE_KEY.getKey());
                    u.ecdsaKeyBundle.encryptedData = ByteConverter.base64ToByte(privateKeyObj.getString("data"));
                    u.ecdsaKeyBundle.iv = ByteConverter.base64ToByte(privateKeyObj.getString("iv"));
                    u.ecdsaKeyBundle.hmac = ByteConverter.base64ToByte(privateKeyObj.getString("hmac"));
                }

                if (o.has(RecordField.PRIVATE_AUTOSIGN_KEY.getKey()) && !o.isNull(RecordField.PRIVATE_AUTOSIGN_KEY.getKey())) {
                    JSONObject asKeyObj = o.getJSONObject(RecordField.PRIVATE_AUTOSIGN_KEY.getKey());
                    u.autoSignKeyBundle.encryptedData = ByteConverter.base64ToByte(asKeyObj.getString("data"));
                    u.autoSignKeyBundle.iv = ByteConverter.base64ToByte(asKeyObj.getString("iv"));
                    u.autoSignKeyBundle.hmac = ByteConverter.base64ToByte(asKeyObj.getString("hmac"));
                }
            }

            u.kAuth = ByteConverter.hexStr2Bytes(Utilities.getStringOrNull(o, RecordField.KEY_AUTH.getKey()));
            u.kAuthChanged = Utilities.getBooleanOrFalse(o, RecordField.WAS_AUTH_ENCRYPTED.getKey());
            int exp = Utilities.getIntOrZero(o, RecordField.KEY_AUTH_CODE_EXPIRATION_INTERVAL.getKey());

            // Only positive intervals are recorded, and zero or missing leaves no entry. For
            // example, a stored 300 maps PC_CODE_TYPE_AUTH to 300.
            if (exp > 0) {
                u.codeExpirationIntervals.put(PCUser.PCCodeType.PC_CODE_TYPE_AUTH, exp);
            }
            exp = Utilities.getIntOrZero(o, RecordField.KEY_CONFIRM_CODE_EXPIRATION_INTERVAL.getKey());

            if (exp > 0) {
                u.codeExpirationIntervals.put(PCUser.PCCodeType.PC_CODE_TYPE_SIGN, exp);
            }

            // The remembered API version is used only when the SDK is set to a fixed API version.
            // Otherwise 0 is set whatever the record holds.
            if (PCSDK.getInstance().useFixedApiVersion) {
                int apiVer = Utilities.getIntOrZero(o, RecordField.API_VERSION.getKey());
                Logger.logInfo(TAG, "API version is fixed, last remembered API version = " + apiVer);
                u.apiVersion = apiVer;
            } else {
                u.apiVersion = 0;
            }

            // This must run after the aliases are read above. If the record has no public key but
            // names a key-store alias, the key is read through the crypto helper by that alias.
            if (u.publicKey == null && u.signKeyAlias != null) {
                u.publicKey = u.getCryptoHelper().getPublicKey(u.signKeyAlias).result;
                Logger.logInfo(TAG, "Public key is extracted from KeyStore");
            }

            if (u.autoSignPublicKey == null && u.autoSignKeyAlias != null) {
                u.autoSignPublicKey = u.getCryptoHelper().getPublicKey(u.autoSignKeyAlias).result;
                Logger.logInfo(TAG, "AutoSign public key is extracted from KeyStore");
            }

            u.credentialsSalt = Utilities.getStringOrNull(o, RecordField.KEY_CREDENTIALS_SALT.getKey());
            u.pendingRenewal = Utilities.getBooleanOrFalse(o, RecordField.IS_DELAYED.getKey());
            u.hasSignaturePair = Utilities.getBooleanOrFalse(o, RecordField.CAN_SIGN_HASH.getKey());

            return u;
        } catch (Exception ex) {
            // Any JSON, decoding or key-store exception ends here, and the caller only sees null.
            Logger.logErrorWithThrowable(TAG, "Caught exception while importing PCUser from storage", ex);
            return null;
        }
    }
}
