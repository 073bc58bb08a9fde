/*
 * Stores SDK user records as JSON objects, each identified by a numeric storage id held as a
 * string under "_id". Every operation parses the full array. Reads turn a matching object into a
 * PCUser through JsonUserImporter, and writes serialize with userToJson. insertUser assigns the
 * next id, and saveUser wraps it by stamping the name and algorithm label first. updateUser and
 * deleteUser find a record by scanning for its id. Failures are logged and reported as -1, null or
 * false; the exception userToJson throws is caught by its callers here and becomes -1.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps every user as one JSON array string under "PCSDKKeysListV5" in the "tech.brisavik.sdk.v5"
 * preferences file. Each write reads the whole array, changes it and writes it back, so writes
 * from more than one thread can overwrite each other.
 */
class UserStorage {

    /**
     * Same file as StorageManager.prefs(), shared with licenses and settings.
     */
    private final SharedPreferences prefs;

    UserStorage(Context context) {
        this.prefs = context.getSharedPreferences("tech.brisavik.sdk.v5", Context.MODE_PRIVATE);
    }

    /**
     * Sets the name and the algorithm label on the passed user before insertion, so both go into
     * the stored record and stay on the object even if insertion fails. On success it returns 0
     * and storageId holds the new id, such as "4"; on failure it returns 6.
     */
    public int saveUser(PCUser user, String keyName) {

        user.name = keyName;
        user.encryptingAlgorithm = "AES_ECB_SHA256";
        Logger.logInfo("PCSharedPCStorage", "KEY_NAME and encrypting algorithm have been prepared");

        long newId = insertUser(user);
        Logger.logInfo("PCSharedPCStorage", "Database have been updated");

        if (newId != -1) {
            // success
            user.storageId = newId + "";
            return 0;
        } else {
            // store error
            return 6;
        }
    }

    /**
     * Returns -1 without reading storage when the encrypted HMAC key is null, the same
     * precondition insertUser checks.
     */
    public int updateUser(PCUser user) {

        Logger.logDebug("PCSharedPCStorage", "trying to update user");

        if (user.getEncryptedHmacKey() == null) {
            return -1;
        }

        try {
            String json = prefs.getString("PCSDKKeysListV5", "[]");
            Logger.logVerbose("PCSharedPCStorage", "Json from storage read, length: " + json.length());
            JSONArray jsonArray = new JSONArray(json);
            int index = -1;
            // Matches the stored "_id" string exactly against storageId. A record without "_id"
            // makes getString throw, which ends in -1.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                if (obj.getString(StorageManager.RecordField.KEY_ID.getKey()).equals(user.storageId)) {
                    index = i;
                    break;
                }
            }

            if (index >= 0) {
                // Replacing the element at the found index keeps the record in the same position
                // in the array.
                jsonArray.put(index, userToJson(user));
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("PCSDKKeysListV5", jsonArray.toString()).apply();
                return 0;
            } else {
                Logger.logError("PCSharedPCStorage", "Cannot find user to be updated in storage");
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCSharedPCStorage", "Caught exception while updating user", e);
        }
        return -1;
    }

    /**
     * Returns the first record whose id matches. It returns null when none matches, when storageId
     * is null, or when reading or parsing throws.
     */
    public PCUser readUser(String storageId) {
        try {
            String json = prefs.getString("PCSDKKeysListV5", "[]");
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                if (obj.getString(StorageManager.RecordField.KEY_ID.getKey()).equals(storageId)) {
                    return new JsonUserImporter().parseUser(obj.toString());
                }
            }
            Logger.logError("PCSharedPCStorage", "Cannot find user with storage id "+storageId);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCSharedPCStorage", "Caught exception while trying to read user from storage", e);
        }
        return null;
    }

    public boolean deleteUser(String storageId) {
        try {
            JSONArray jsonArray = new JSONArray(prefs.getString("PCSDKKeysListV5", "[]"));
            int index = -1;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                if (obj.getString(StorageManager.RecordField.KEY_ID.getKey()).equals(storageId)) {
                    index = i;
                    break;
                }
            }

            // Removal shifts later records down one position, but their ids stay unchanged because
            // ids are never renumbered.
            if (index >= 0) {
                jsonArray.remove(index);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("PCSDKKeysListV5", jsonArray.toString()).apply();
                return true;
            } else {
                Logger.logWarning("PCSharedPCStorage", "User with storage id "+storageId+" was not found");
                return false;
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCSharedPCStorage", "Caught exception while trying to delete user from storage", e);
        }
        return false;
    }

    /**
     * An exception on any record ends the loop, but the users parsed before it are still returned.
     * Null results from the importer are skipped.
     */
    public List readAllUsers() {
        List users = new ArrayList<PCUser>();

        String json = prefs.getString("PCSDKKeysListV5", "[]");
        Logger.logVerbose("PCSharedPCStorage", "Json from storage read, length: " + json.length());
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                String userJson = obj.toString();
                Logger.logVerbose("PCSharedPCStorage", "User will be imported from json record " + i);
                PCUser user = new JsonUserImporter().parseUser(userJson);
                Logger.logVerbose("PCSharedPCStorage", "Imported user: " + user);
                if (user != null) {
                    users.add(user);
                }
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCSharedPCStorage", "Caught exception while trying to extract all users from storage", e);
        }
        return users;
    }

    /**
     * Refuses a user without an encrypted HMAC key before touching storage. On success it returns
     * the new numeric id; on any failure it returns -1.
     */
    protected long insertUser(PCUser user) {

        if (user.getEncryptedHmacKey() == null) {
            Logger.logError("PCSharedPCStorage", "HMAC was not encrypted, cannot save key");
            return -1;
        }

        try {

            String json = prefs.getString("PCSDKKeysListV5", "[]");
            Logger.logVerbose("PCSharedPCStorage", "Json from storage read, length: " + json.length());
            JSONArray jsonArray = new JSONArray(json);
            // The new id is one above the largest existing id, not the record count. For example,
            // ids "1" and "3" give "4", and an empty list gives "1". Once the highest record is
            // deleted its id is free again, so with ids 1, 2 and 3 and record 3 deleted, the next
            // insert gets 3.
            int maxId = 0;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                String idString = obj.getString(StorageManager.RecordField.KEY_ID.getKey());
                int id = Utilities.parseIntDigits(idString);
                if (id > maxId) {
                    maxId = id;
                }
            }

            // storageId is set before userToJson runs, so the new record is written with its own
            // id.
            user.storageId = ++maxId + "";
            jsonArray.put(userToJson(user));
            SharedPreferences.Editor editor = prefs.edit();
            // apply writes to disk in the background, but later reads through the same
            // SharedPreferences see the new array at once.
            editor.putString("PCSDKKeysListV5", jsonArray.toString()).apply();

            return maxId;
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCSharedPCStorage", "Caught exception while trying to insert user ro storage", e);
            return -1;
        }
    }

    /**
     * Also changes the user: a missing externalKeyAlias is generated and kept on the object, so
     * later saves reuse the same alias. If a put throws, an IllegalStateException is thrown instead
     * of returning a partial object. JSONObject.put with a null value leaves the field out.
     */
    JSONObject userToJson(PCUser user) {
        JSONObject json = new JSONObject();
        try {
            json.put(StorageManager.RecordField.KEY_ID.getKey(), user.getStorageId());
            json.put(StorageManager.RecordField.KEY_NAME.getKey(), user.getName());
            json.put(StorageManager.RecordField.SUGGESTED_USER_NAME.getKey(), user.getSuggestedUserName());
            json.put(StorageManager.RecordField.USER_ID.getKey(), user.getUserId());
            json.put(StorageManager.RecordField.KEY_ID_SYSTEM.getKey(), user.getSystemId());
            json.put(StorageManager.RecordField.KEY_NAME_SYSTEM.getKey(), user.getSystemName());
            json.put(StorageManager.RecordField.KEY_KEYS_FLAG.getKey(), user.flags);

            // Stored as 1 or 0 rather than as a JSON boolean.
            json.put(StorageManager.RecordField.KEY_FINGERPRINT_SET.getKey(), user.isFingerPrintSet ? 1 : 0);

            json.put(StorageManager.RecordField.KEY_URL_IS.getKey(), user.getPCExternalUrl());

            // The expiration date is stored as its epoch-millisecond count in string form, so a
            // Date 1500 ms after the epoch becomes "1500".
            json.put(StorageManager.RecordField.DATE.getKey(), String.valueOf(user.getExpirationDate().getTime()));

            json.put(StorageManager.RecordField.ENCRYPTING_ALGORITHM.getKey(),
                    user.encryptingAlgorithm);

            json.put(StorageManager.RecordField.KEY_DEVICETOKEN.getKey(),
                    user.registeredPushToken);
            // The push service type is written as the enum constant's name, and only when it is
            // set.
            if (user.registeredPushServiceType != null) {
                json.put(StorageManager.RecordField.KEY_PUSH_SERVICE_TYPE.getKey(),
                        user.registeredPushServiceType.name());
            }
            json.put(StorageManager.RecordField.KEY_UUID.getKey(),
                    user.handleSeed);

            // Byte arrays are stored as hex strings through ByteConverter.
            json.put(StorageManager.RecordField.KEY_AUTH.getKey(),
                    ByteConverter.byteToHex(user.kAuth));

            json.put(StorageManager.RecordField.KEY_CHECKSUM_KEY_VALUE.getKey(),
                    user.hmacChecksum);
            json.put(StorageManager.RecordField.KEY_CHECKSUM_PRIVATE_KEY.getKey(),
                    user.ecdsaChecksum);
            json.put(StorageManager.RecordField.KEY_CHECKSUM_PRIVATE_AUTO_SIGN_KEY.getKey(),
                    user.autoSignChecksum);

            json.put(StorageManager.RecordField.ECDSA_KEY_PAIR_ALIAS.getKey(),
                    user.signKeyAlias);
            json.put(StorageManager.RecordField.ECDSA_AUTOSIGN_KEY_PAIR_ALIAS.getKey(),
                    user.autoSignKeyAlias);

            // key versions below 6 keep raw key bytes, newer ones keep serialized key bundles
            json.put(StorageManager.RecordField.KEY_HMAC.getKey(),
                    user.keyVersion < 6 ? ByteConverter.byteToHex(user.legacyHmacKey) :
                            user.signKeyBundle.toJson());
            json.put(StorageManager.RecordField.PRIVATE_KEY.getKey(),
                    user.keyVersion < 6 ? ByteConverter.byteToHex(user.legacyPrivateKey) :
                            user.ecdsaKeyBundle.toJson());
            json.put(StorageManager.RecordField.PRIVATE_AUTOSIGN_KEY.getKey(),
                    user.keyVersion < 6 ? ByteConverter.byteToHex(user.legacyAutoSignPrivateKey) :
                            user.autoSignKeyBundle.toJson());

            json.put(StorageManager.RecordField.PUBLIC_KEY.getKey(),
                    ByteConverter.byteToHex(user.publicKey));
            json.put(StorageManager.RecordField.PUBLIC_AUTOSIGN_KEY.getKey(),
                    ByteConverter.byteToHex(user.autoSignPublicKey));

            if (user.externalKeyAlias == null) {
                user.externalKeyAlias = UUID.randomUUID().toString();
            }
            json.put(StorageManager.RecordField.KEY_EXTERNAL_ALIAS.getKey(),
                    user.externalKeyAlias);
            json.put(StorageManager.RecordField.KEY_VERSION.getKey(),
                    user.keyVersion);
            json.put(StorageManager.RecordField.KEY_INDEX.getKey(),
                    user.keyIndex);
            json.put(StorageManager.RecordField.API_VERSION.getKey(),
                    user.apiVersion);

            json.put(StorageManager.RecordField.WAS_AUTH_ENCRYPTED.getKey(),
                    user.kAuthChanged);

            // Expiration intervals are kept separately for the auth and sign code types.
            json.put(StorageManager.RecordField.KEY_AUTH_CODE_EXPIRATION_INTERVAL.getKey(),
                    user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_AUTH));
            json.put(StorageManager.RecordField.KEY_CONFIRM_CODE_EXPIRATION_INTERVAL.getKey(),
                    user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_SIGN));

            // Methods are written as their getValue() results, and the key is left out when the
            // array is null or empty.
            if (user.getExtAuthAvailableMethods() != null && user.getExtAuthAvailableMethods().length != 0) {
                JSONArray methods = new JSONArray();
                for (PCUser.ExtendedAuthMethods method : user.getExtAuthAvailableMethods()) {
                    methods.put(method.getValue());
                }
                json.put(StorageManager.RecordField.EXT_AUTH_AVAILABLE_METHODS.getKey(), methods);
            }

            if (user.credentialsSalt != null) {
                json.put(StorageManager.RecordField.KEY_CREDENTIALS_SALT.getKey(),
                        user.credentialsSalt);
            }

            // pendingRenewal is stored under the is_delayed key, and hasSignaturePair under
            // can_sign_hash.
            json.put(StorageManager.RecordField.IS_DELAYED.getKey(), user.pendingRenewal);
            json.put(StorageManager.RecordField.TYPE.getKey(), user.type);

            json.put(StorageManager.RecordField.CAN_SIGN_HASH.getKey(), user.hasSignaturePair);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCSharedPCStorage", "Caught exception while constructing JSON for PCUser", e);
            throw new IllegalStateException("Cannot construct JSON for PCUser", e);
        }
        return json;
    }


}
