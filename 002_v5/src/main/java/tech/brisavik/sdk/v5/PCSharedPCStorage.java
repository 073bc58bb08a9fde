/*
 * Keeps users of one storage format as a JSON array, saved as a single string in shared
 * preferences under the key held in type, which each subclass supplies along with getVersion and
 * its own key fields in getJson. store encodes the user's key material and calls insert, which
 * gives the next numeric storage id and appends the record built by getJson. update, read and
 * delete find a record by comparing its id field with a storage id, and every write rereads the
 * whole string, changes it in memory and writes it back with apply. Failures are logged and
 * reported as -1, 6, null, false or a shorter list, never thrown.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class PCSharedPCStorage implements PCStorage, Logger {

    /**
     * Opened by PCStorageManager.PREF_NAME with mode 0 (private), so storages with different type
     * values share one preferences file and differ only by key.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Preference key of this storage's JSON array; the subclass passes its own constant here.
     */
    private String type;

    PCSharedPCStorage(Context context, String type) {
        this.type = type;
        sharedPreferences = context.getSharedPreferences(PCStorageManager.PREF_NAME, 0);
        // Called from the constructor, so an override runs before the subclass constructor body.
        init();
    }

    public void init() {
    }

    @Override
    public int store(PCUser user, String keyName, String pass) {

        user.keyName = keyName;
        user.encryptingAlgorithm = "AES_ECB_SHA256";

        i("KEY_NAME and encrypting algorithm have been prepared");

        // A handle of 0 means no key of that kind is loaded, so nothing is exported for it; the
        // log after this block is written either way.
        if (user.handleHmac != 0) {
            user.exportKeys(pass);
        }

        i("symmetric keys have been encrypted");

        if (user.handleEcdsa != 0) {
            user.exportECDSAKey(pass);
            i("ECDSA keys have been encrypted");
        }

        if (user.handleAutoSign != 0) {
            // The AutoSign key is exported with Password.DEFAULT, not with pass.
            user.exportAutoSignKey(Password.DEFAULT);
            i("AutoSign keys have been encrypted");
        }

        if (user.wasAuthEncrypted) {
            // kAuth is decoded first so that, in the else branch below, it is encoded once and not
            // on top of an earlier encoding.
            user.setKAuthAndCheckActivation(CryptoStoreUtils.decode(user.kAuth));
        }

        // Runs before the encode calls below, so it sees the field values as they are at this
        // point.
        user.saveChecksum();

        // In the old layout HMAC and kAuth are combined into one encrypted key value, which V3's
        // getJson writes as KEY_VALUE; otherwise each is encoded on its own, as V5's getJson
        // writes them.
        if (user.useOldStorage()) {
            user.setEncryptedKeyValue(CryptoStoreUtils.encode(
                    HandleHelper.getFullKeyValueByValues(user.encryptedHMAC, user.kAuth)));
        } else {
            user.encryptedHMAC = CryptoStoreUtils.encode(user.encryptedHMAC);
            user.setKAuthAndCheckActivation(CryptoStoreUtils.encode(user.kAuth));
        }

        user.encryptedPrivateKey = CryptoStoreUtils.encode(user.encryptedPrivateKey);
        user.encryptedAutoSignPrivateKey = CryptoStoreUtils.encode(user.encryptedAutoSignPrivateKey);
        long insertedId = insert(user);

        i("Database have been updated");

        if (insertedId != -1) {
            // insert has already set storageId; this sets it again from the returned id.
            user.storageId = "" + insertedId;
            return 0;
        } else {
            return 6;
        }
    }

    @Override
    public int update(PCUser user) {

        d("trying to update user");

        if (user.encryptedHMAC == null)
            return -1;

        try {
            // A missing key reads as "[]", so an empty storage ends as not found.
            String json = sharedPreferences.getString(type, "[]");
            v("Json from storage: " + json);
            JSONArray jsonArray = new JSONArray(json);
            int index = -1;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                // getString throws when a record lacks the id field, which ends the whole update
                // with -1.
                if (object.getString(PCStorageManager.StorageEnum.KEY_ID.getField()).equals(user.storageId)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                jsonArray.put(index, getJson(user));
                sharedPreferences.edit().putString(type, jsonArray.toString()).apply();
                return 0;
            }
            e("Cannot find user to be updated in storage");
            return -1;
        } catch (Exception e) {
            e("Caught exception while updating user", e);
            return -1;
        }
    }

    @Override
    public PCUser read(String storageId) {
        try {
            String json = sharedPreferences.getString(type, "[]");
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                if (object.getString(PCStorageManager.StorageEnum.KEY_ID.getField()).equals(storageId)) {
                    return new PCUserImportFromStorage()
                            .importUser(object.toString());
                }
            }

            e("Cannot find user with storage id " + storageId);
            return null;
        } catch (Exception e) {
            e("Caught exception while trying to read user from storage", e);
            return null;
        }
    }

    @Override
    public boolean delete(String storageId) {

        try {
            String json = sharedPreferences.getString(type, "[]");
            JSONArray jsonArray = new JSONArray(json);
            int index = -1;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                if (object.getString(PCStorageManager.StorageEnum.KEY_ID.getField()).equals(storageId)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                // JSONArray.remove exists from API 19; older versions copy every other element
                // into a new array instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    jsonArray.remove(index);
                    sharedPreferences.edit().putString(type, jsonArray.toString()).apply();
                } else {
                    JSONArray jsonArray2 = new JSONArray();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (i != index) {
                            jsonArray2.put(jsonArray.get(i));
                        }
                    }
                    sharedPreferences.edit().putString(type, jsonArray2.toString()).apply();
                }
                return true;
            } else {
                w("User with storage id " + storageId + " was not found");
                return false;
            }
        } catch (Exception e) {
            e("Caught exception while trying to delete user from storage",e);
            return false;
        }
    }

    @Override
    public List<PCUser> list() {

        List<PCUser> users = new ArrayList<>();

        String json = sharedPreferences.getString(type, "[]");

        v("Json from storage: " + json);

        try {
            JSONArray jsonArray = new JSONArray(json);

            for (int i = 0; i < jsonArray.length(); i++) {
                String userData = jsonArray.getJSONObject(i).toString();
                v("User will be imported from json " + userData);
                PCUser user = new PCUserImportFromStorage()
                        .importUser(userData);
                v("Imported user: " + user);
                if (user != null) {
                    users.add(user);
                }
            }
        } catch (Exception e) {
            e("Caught exception while trying to extract all users from storage", e);
        }
        return users;
    }

    @Override
    public int upgrade(PCStorage newStorage) {
        return 0;
    }

    /**
     * Overwrites the whole array with these users in order, writing their storageIds as they are,
     * with no renumbering.
     */
    void savePCUsers(List<PCUser> users) {
        JSONArray jsonArray = new JSONArray();
        for (PCUser pcUser : users) {
            jsonArray.put(getJson(pcUser));
        }
        v("Data to be stored: " + jsonArray.toString());

        sharedPreferences.edit().putString(type, jsonArray.toString()).apply();
    }

    protected void removeAllKeys() {
        // Leaves an empty array, "[]", under this storage's key.
        savePCUsers(new ArrayList<>());
    }

    /**
     * Returns the new id, or -1 for a null encryptedHMAC or any exception. Example: stored ids
     * "1", "4" and "2" give a new id of 5; an empty array gives 1. Ids are not reused except after
     * deleting the largest: deleting 5 and inserting again gives 5.
     */
    protected long insert(PCUser user) {

        if (user.encryptedHMAC == null)
            return -1;
        try {
            String json = sharedPreferences.getString(type, "[]");
            v("Json from storage: " + json);
            JSONArray jsonArray = new JSONArray(json);
            // the new storage id is one more than the largest id already stored
            int maxId = 0;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                // Ids are kept as strings but compared as numbers through Utilities.parseInt.
                int id = Utilities.parseInt(object.getString(PCStorageManager.StorageEnum.KEY_ID.getField()));
                if (id > maxId) {
                    maxId = id;
                }
            }
            maxId++;
            // Set before getJson so the new record carries its own id.
            user.storageId = "" + maxId;
            JSONObject object = getJson(user);

            jsonArray.put(object);
            sharedPreferences.edit().putString(type, jsonArray.toString()).apply();
            return maxId;
        } catch (Exception e) {
            e("Caught exception while trying to insert user ro storage", e);
            return -1L;
        }
    }

    /**
     * Builds the fields common to every version; if a put throws, the stack trace is printed and
     * the partly filled object is still returned.
     */
    JSONObject getJson(PCUser user) {
        JSONObject object = new JSONObject();
        try {
            object.put(PCStorageManager.StorageEnum.KEY_ID.getField(), user.getStorageId());
            object.put(PCStorageManager.StorageEnum.KEY_NAME.getField(), user.getName());
            object.put(PCStorageManager.StorageEnum.SUGGESTED_USER_NAME.getField(), user.getSuggestedUserName());
            object.put(PCStorageManager.StorageEnum.USER_ID.getField(), user.getUserId());
            object.put(PCStorageManager.StorageEnum.KEY_ID_SYSTEM.getField(), user.getSystemId());
            object.put(PCStorageManager.StorageEnum.KEY_NAME_SYSTEM.getField(), user.getSystemName());
            object.put(PCStorageManager.StorageEnum.KEY_KEYS_FLAG.getField(), user.keyFlags);
            // Stored as 1 or 0, not as a JSON boolean.
            object.put(PCStorageManager.StorageEnum.KEY_FINGERPRINT_SET.getField(), user.isFingerPrintSet ? 1 : 0);
            object.put(PCStorageManager.StorageEnum.KEY_URL_IS.getField(), user.getPCExternalUrl());
            // Kept as the decimal string of epoch milliseconds.
            object.put(PCStorageManager.StorageEnum.DATE.getField(), String.valueOf(user.getExpirationDate().getTime()));
            object.put(PCStorageManager.StorageEnum.ENCRYPTING_ALGORITHM.getField(), user.encryptingAlgorithm);
            object.put(PCStorageManager.StorageEnum.KEY_DEVICETOKEN.getField(), user.getRegisteredPushToken());
            object.put(PCStorageManager.StorageEnum.KEY_UUID.getField(), user.uuid);

            object.put(PCStorageManager.StorageEnum.KEY_CHECKSUM_KEY_VALUE.getField(), user.checksumKeyValue);
            object.put(PCStorageManager.StorageEnum.KEY_CHECKSUM_PRIVATE_KEY.getField(), user.checksumPrivateKey);
            object.put(PCStorageManager.StorageEnum.KEY_CHECKSUM_PRIVATE_AUTO_SIGN_KEY.getField(), user.checksumPrivateAutoSignKey);

            object.put(PCStorageManager.StorageEnum.PUBLIC_KEY.getField(), ByteConverter.byteToHex(user.publicKey));
            // Private keys are written as hex of the values store has already encoded.
            object.put(PCStorageManager.StorageEnum.PRIVATE_KEY.getField(), ByteConverter.byteToHex(user.encryptedPrivateKey));
            object.put(PCStorageManager.StorageEnum.PUBLIC_AUTOSIGN_KEY.getField(), ByteConverter.byteToHex(user.publicAutoSignKey));
            object.put(PCStorageManager.StorageEnum.PRIVATE_AUTOSIGN_KEY.getField(), ByteConverter.byteToHex(user.encryptedAutoSignPrivateKey));

            // Comes from the subclass, so records carry 3 or 5.
            object.put(PCStorageManager.StorageEnum.STORAGE_VERSION.getField(), getVersion());
            object.put(PCStorageManager.StorageEnum.KEY_VERSION.getField(), user.keyVersion);
            object.put(PCStorageManager.StorageEnum.API_VERSION.getField(), user.apiVersion);
            object.put(PCStorageManager.StorageEnum.WAS_AUTH_ENCRYPTED.getField(), user.wasAuthEncrypted);

            // A null gib is stored as an empty string, so the key is always present.
            object.put(PCStorageManager.StorageEnum.KEY_GIB.getField(), user.gib == null ? "" : user.gib.json());

            object.put(PCStorageManager.StorageEnum.KEY_AUTH_CODE_EXPIRATION_INTERVAL.getField(),
                    user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_AUTH));
            object.put(PCStorageManager.StorageEnum.KEY_CONFIRM_CODE_EXPIRATION_INTERVAL.getField(),
                    user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_SIGN));

            // The methods array is written only when it is non-null and non-empty; otherwise the
            // key is absent.
            if (user.getExtAuthAvailableMethods() != null) {
                if (user.getExtAuthAvailableMethods().length != 0) {
                    JSONArray arr = new JSONArray();
                    for (PCUser.ExtendedAuthMethods m : user.getExtAuthAvailableMethods()) {
                        arr.put(m.getValue());
                    }
                    object.put(PCStorageManager.StorageEnum.EXT_AUTH_AVAILABLE_METHODS.getField(), arr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }
}
