/*
 * Rebuilds a stored, activated PCUser from its JSON storage record, reading each field under the
 * key named by PCStorageManager.StorageEnum. The storage version decides whether an HMAC and kAuth
 * or an older encrypted key value is read. A key-flags value of -1 triggers the fingerprint
 * fallback. After build, a stored auto-sign private key, if present, is decoded, checked against
 * its stored checksum and imported with the default password. A checksum mismatch, a non-zero
 * import result or any exception yields null instead of a user.
 */
package tech.brisavik.sdk.v5;

import org.json.JSONArray;
import org.json.JSONObject;

class PCUserImportFromStorage implements PCUserImporter {
    private static final String TAG = "PCUserImportFromStorage";

    PCUserImportFromStorage() {

    }

    @Override
    public PCUser importUser(String cryptoString) {
        LogSystem.v(TAG, "Importing user from storage");
        if (cryptoString == null || cryptoString.isEmpty()) {
            return null;
        }
        PCUser user;
        try {
            JSONObject json = new JSONObject(cryptoString);
            PCUser.Builder builder = new PCUser.Builder();
            // keyFlags is read through getSignInt and kept in a local because it is compared with
            // -1 after all other fields are set.
            int keyFlags = Utilities.getSignInt(json, PCStorageManager.StorageEnum.KEY_KEYS_FLAG.getField());
            // storageVersion is kept locally to choose the key-material branch further down.
            int storageVersion = Utilities.getInt(json, PCStorageManager.StorageEnum.STORAGE_VERSION.getField());
            // Stored users are always rebuilt as activated, and the stored UUID is reused rather
            // than a new one being generated.
            builder.activate(PCUser.ActivationState.ACTIVATED);
            builder.storageId(Utilities.getString(json, PCStorageManager.StorageEnum.KEY_ID.getField()))
                    .expirationDate(Utilities.getString(json, PCStorageManager.StorageEnum.DATE.getField()))
                    .storageVersion(storageVersion)
                    .keyVersion(Utilities.getInt(json, PCStorageManager.StorageEnum.KEY_VERSION.getField()))
                    .apiVersion(Utilities.getInt(json, PCStorageManager.StorageEnum.API_VERSION.getField()))
                    .userId(Utilities.getString(json, PCStorageManager.StorageEnum.USER_ID.getField()))
                    .keyName(Utilities.getString(json, PCStorageManager.StorageEnum.KEY_NAME.getField()))
                    .suggestedUserName(Utilities.getString(json, PCStorageManager.StorageEnum.SUGGESTED_USER_NAME.getField()))
                    .systemId(Utilities.getString(json, PCStorageManager.StorageEnum.KEY_ID_SYSTEM.getField()))
                    .systemName(Utilities.getString(json, PCStorageManager.StorageEnum.KEY_NAME_SYSTEM.getField()));
            // Only a stored value of exactly 1 counts as set; 0 or any other number gives false.
            builder.fingerPrintSet((Utilities.getInt(json, PCStorageManager.StorageEnum.KEY_FINGERPRINT_SET.getField()) == 1));
            builder.keyFlags(keyFlags);
            builder.pcInteractionUrl(Utilities.getString(json, PCStorageManager.StorageEnum.KEY_URL_IS.getField()));
            builder.encrypting_algorithm(Utilities.getString(json, PCStorageManager.StorageEnum.ENCRYPTING_ALGORITHM.getField()));
            builder.registeredPushToken(Utilities.getString(json, PCStorageManager.StorageEnum.KEY_DEVICETOKEN.getField()));
            builder.uuid(Utilities.getString(json, PCStorageManager.StorageEnum.KEY_UUID.getField()));
            // Public keys and encrypted blobs are stored as hex strings and are converted back to
            // bytes here.
            builder.publicKey(ByteConverter.hexStr2Bytes(Utilities.getString(json, PCStorageManager.StorageEnum.PUBLIC_KEY.getField())));
            builder.publicAutoSignKey(ByteConverter.hexStr2Bytes(Utilities.getString(json, PCStorageManager.StorageEnum.PUBLIC_AUTOSIGN_KEY.getField())));
            builder.checksumKeyValue(Utilities.getString(json, PCStorageManager.StorageEnum.KEY_CHECKSUM_KEY_VALUE.getField()));
            builder.checksumPrivateKey(Utilities.getString(json, PCStorageManager.StorageEnum.KEY_CHECKSUM_PRIVATE_KEY.getField()));
            builder.checksumPrivateAutoSignKey(Utilities.getString(json, PCStorageManager.StorageEnum.KEY_CHECKSUM_PRIVATE_AUTO_SIGN_KEY.getField()));

            if (json.has(PCStorageManager.StorageEnum.EXT_AUTH_AVAILABLE_METHODS.getField()) && !json.isNull(PCStorageManager.StorageEnum.EXT_AUTH_AVAILABLE_METHODS.getField())) {
                JSONArray availableExtAuthMethodsJSONArray = json.getJSONArray(PCStorageManager.StorageEnum.EXT_AUTH_AVAILABLE_METHODS.getField());
                // The array keeps the stored array's length, and names that getExtendedAuthMethods
                // does not map leave null slots.
                PCUser.ExtendedAuthMethods[] availableExtAuthMethods = new PCUser.ExtendedAuthMethods[availableExtAuthMethodsJSONArray.length()];
                for (int i = 0; i < availableExtAuthMethodsJSONArray.length(); i++) {
                    PCUser.ExtendedAuthMethods am = PCUser.ExtendedAuthMethods.getExtendedAuthMethods(availableExtAuthMethodsJSONArray.getString(i));
                    if (am != null) {
                        availableExtAuthMethods[i] = am;
                    }
                }
                builder.extAuthAvailableMethods(availableExtAuthMethods);
            }
            // Versions above 3 store an encrypted HMAC plus kAuth, while version 3 or lower stores
            // the encrypted key value. For example, storageVersion 3 reads KEY_VALUE and leaves
            // the HMAC unset.
            if (storageVersion > 3) {
                builder.encryptedHMAC(ByteConverter.hexStr2Bytes(Utilities.getString(json, PCStorageManager.StorageEnum.KEY_HMAC.getField())))
                        .kAuth(ByteConverter.hexStr2Bytes(Utilities.getString(json, PCStorageManager.StorageEnum.KEY_KAUTH.getField())));
            } else {
                builder.encryptedKeyValue(ByteConverter.hexStr2Bytes(Utilities.getString(json, PCStorageManager.StorageEnum.KEY_VALUE.getField())));
            }
            builder.wasAuthEncrypted(Utilities.getBool(json, PCStorageManager.StorageEnum.WAS_AUTH_ENCRYPTED.getField()));
            builder.encryptedPrivateKey(ByteConverter.hexStr2Bytes(Utilities.getString(json, PCStorageManager.StorageEnum.PRIVATE_KEY.getField())));
            builder.encryptedAutoSignPrivateKey(ByteConverter.hexStr2Bytes(Utilities.getString(json, PCStorageManager.StorageEnum.PRIVATE_AUTOSIGN_KEY.getField())));
            builder.gib(ScoringSettings.loadGIB(Utilities.getString(json, PCStorageManager.StorageEnum.KEY_GIB.getField())));
            builder.authCodeExpirationInterval(Utilities.getInt(json, PCStorageManager.StorageEnum.KEY_AUTH_CODE_EXPIRATION_INTERVAL.getField()));
            builder.confirmCodeExpirationInterval(Utilities.getInt(json, PCStorageManager.StorageEnum.KEY_CONFIRM_CODE_EXPIRATION_INTERVAL.getField()));
            // When -1 is stored, the flags set earlier are replaced by 0, the fingerprint choice
            // counts as true only for a stored 1, and both deny options are set to false.
            if (keyFlags == -1) {
                //no key flags stored: take the fingerprint setting from the old field
                int withUseFingerPrintOld = Utilities.getInt(json, PCStorageManager.StorageEnum.KEY_FINGERPRINT.getField());
                builder.keyFlags(0);
                builder.withFingerPrint((withUseFingerPrintOld == 1));
                builder.denyStoreWithOSProtection(false);
                builder.denyRenewPubKey(false);
            }
            user = builder.build();
            LogSystem.v(TAG, "User " + user + " built successfully");
            // With no auto-sign key stored (null or zero length), the user is returned without any
            // checksum check.
            if (user.encryptedAutoSignPrivateKey == null) {
                return user;
            }
            if (user.encryptedAutoSignPrivateKey.length <= 0) {
                return user;
            }
            // The checksum is compared against the decoded bytes, so decode has to run before
            // validation.
            final byte[] encryptedAutoSignPrivateKey = CryptoStoreUtils.decode(user.encryptedAutoSignPrivateKey);
            if (!user.validateCheckSum(user.checksumPrivateAutoSignKey, encryptedAutoSignPrivateKey)) {
                LogSystem.e(TAG, "Checksum for autosign private key validation failed");
                return null;
            }
            // importEncryptedAutoSignKey signals success with 0, and any other result discards the
            // whole user.
            int result = user.importEncryptedAutoSignKey(encryptedAutoSignPrivateKey, Password.DEFAULT);
            if (result != 0) {
                LogSystem.e(TAG, "Import of autosign private key failed");
                return null;
            }
        } catch (Exception e) {
            // Any exception is printed and mapped to a null result.
            e.printStackTrace();
            return null;
        }
        return user;
    }
}
