/*
 * Runs the SDK's local persistence. On construction it prepares first-launch state: it clears the
 * crypto store, saves a trial license and settles the fingerprint version. Small settings such as
 * licenses, auto-sign JSON and fingerprint values are kept directly in a private preferences file.
 * User records are passed through to UserStorage, with checks added on top: a record limit on
 * store, an existence check on update, and on delete an auto-signer release and a KeyDeleted
 * event. Record operations return integer status codes, where 0 means success.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class StorageManager {

    /**
     * Maps each stored field to the JSON key used in a user record, and getKey returns that
     * string. Renaming a string here changes what new writes use, while records already saved keep
     * the old key.
     */
    enum RecordField {
        KEYS_TABLE_NAME("keys"),
        KEY_ID("_id"),
        KEY_NAME("key_name"),
        SUGGESTED_USER_NAME("suggested_user_name"),
        USER_ID("user_id"),
        KEY_VALUE("key_value"),
        KEY_HMAC("key_hmac"),
        KEY_AUTH("key_kauth"),
        KEY_TYPE_SYSTEM("key_type_system"),
        KEY_ID_SYSTEM("key_id_system"),
        KEY_NAME_SYSTEM("key_name_system"),
        KEY_FINGERPRINT("key_fingerprint"),
        KEY_FINGERPRINT_SET("key_fingerprint_set"),
        KEY_KEYS_FLAG("key_keys_flag"),
        KEY_DEVICETOKEN("key_devicetoken"),
        KEY_PUSH_SERVICE_TYPE("key_push_service_type"),
        KEY_UUID("key_uuid"),
        KEY_CHECKSUM_KEY_VALUE("key_checksum_key_value"),
        KEY_CHECKSUM_PRIVATE_KEY("key_checksum_private_key"),
        KEY_CHECKSUM_PRIVATE_AUTO_SIGN_KEY("key_checksum_private_autosign_key"),
        KEY_URL_ONLINE("key_url_online"),
        KEY_URL_IS("key_url_is"),
        DATE("date"),
        KEY_VERSION("key_version"),
        KEY_INDEX("key_index"),
        API_VERSION("api_version"),
        ENCRYPTING_ALGORITHM("encryptingAlgorithm"),
        EXT_AUTH_AVAILABLE_METHODS("ext_auth_available_methods"),
        WAS_AUTH_ENCRYPTED("was_auth_encrypted"),
        PUBLIC_KEY("public_key"),
        PRIVATE_KEY("private_key"),
        PUBLIC_AUTOSIGN_KEY("public_autosign_key"),
        PRIVATE_AUTOSIGN_KEY("private_autosign_key"),
        ECDSA_KEY_PAIR_ALIAS("ecdsa_key_pair_alias"),
        ECDSA_AUTOSIGN_KEY_PAIR_ALIAS("ecdsa_autosign_key_pair_alias"),
        KEY_EXTERNAL_ALIAS("key_external_alias"),
        KEY_AUTH_CODE_EXPIRATION_INTERVAL("key_auth_code_expiration_interval"),
        KEY_CONFIRM_CODE_EXPIRATION_INTERVAL("key_confirm_code_expiration_interval"),
        KEY_CREDENTIALS_SALT("key_credentials_salt"),
        IS_DELAYED("is_delayed"),
        CAN_SIGN_HASH("can_sign_hash"),
        TYPE("type");

        private final String field;

        RecordField(String field) {
            this.field = field;
        }

        public String getKey() {
            return this.field;
        }
    }

    /**
     * Assigned at the end of initStorage and used by every record method, so those methods rely on
     * the constructor having run.
     */
    private UserStorage storage;

    /**
     * Upper bound checked by storeRecord: with 64 users already stored, a new one is refused with
     * code 10.
     */
    public static int maxRecords = 64;

    StorageManager(Context context) {
        initStorage(context);
    }

    /**
     * Returns false for a null storageId without touching storage. Otherwise it is true only when
     * UserStorage finds the record and parses it.
     */
    private boolean userExists(PCUser pcUser) {
        String storageId = pcUser.storageId;

        return storageId != null && storage.readUser(storageId) != null;
    }

    /**
     * prefs() goes through PCSDK.getContext(), not the context passed here, so the SDK context
     * must already be set. The first-launch flag is cleared only after the trial license is saved,
     * so if setFirstLaunch is never reached those steps run again on the next start.
     */
    void initStorage(Context context) {
        if (isFirstLaunch()) {
            CryptoStoreUtils.clearStore(context);

            saveLicenses(Collections.singletonList(PCLicense.createTrialLicense()));

            setFirstLaunch(false);
       }

       // A fresh install with no random fingerprint value and version 0 gets version 3. An install
       // that already has a random value, or any other version, keeps what it has.
       if (getFingerprintRandom().isEmpty() && getFingerprintVersion() == 0) {
           setFingerprintVersion(3);
       }

       storage = new UserStorage(context);
    }

    /**
     * Opens the same file UserStorage uses, so licenses, flags and the user list sit side by side
     * under different keys.
     */
    SharedPreferences prefs() {
        return PCSDK.getContext().getSharedPreferences("tech.brisavik.sdk.v5", Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a new editor, so callers put their values and call apply on that same
     * instance.
     */
    SharedPreferences.Editor editor() {
        return PCSDK.getContext().getSharedPreferences("tech.brisavik.sdk.v5", Context.MODE_PRIVATE).edit();
    }

    /**
     * Defaults to true when the key has never been written, which is how a first run is detected.
     */
    boolean isFirstLaunch() {
        return this.prefs().getBoolean("PCSDKFirstLaunch", true);
    }

    void setFirstLaunch(boolean isFirstLaunch) {
        SharedPreferences.Editor editor = editor();
        editor.putBoolean("PCSDKFirstLaunch", isFirstLaunch);
        editor.apply();
    }

    int getFingerprintVersion() {
        return prefs().getInt("fingerprint_version", 0);
    }

    void setFingerprintVersion(int version) {
        SharedPreferences.Editor editor = editor();
        editor.putInt("fingerprint_version", version);
        editor.apply();
    }

    int getFingerprintLength() {
        return prefs().getInt("fingerprint_length", 0);
    }

    void setFingerprintLength(int length) {
        SharedPreferences.Editor editor = editor();
        editor.putInt("fingerprint_length", length);
        editor.apply();
    }

    /**
     * Only version 2 exposes the stored random value; versions 0, 3 and any other give an empty
     * string.
     */
    String getFingerprint() {
        if (getFingerprintVersion() == 2) {
            return getFingerprintRandom();
        } else {
            return "";
        }
    }

    String getFingerprintRandom() {
        return prefs().getString("fingerprint_random", "");
    }

    void setFingerprintRandom(String random) {
        SharedPreferences.Editor editor = editor();
        editor.putString("fingerprint_random", random);
        editor.apply();
    }

    /**
     * An empty JSON object is the default both here and when setAutoSign receives null, so readers
     * never get null.
     */
    String getAutoSign() {
        return prefs().getString("auto_sign", "{}");
    }

    void setAutoSign(String string) {
        SharedPreferences.Editor editor = editor();
        editor.putString("auto_sign", string == null ? "{}" : string);
        editor.apply();
    }

    /**
     * Each stored object goes through LicenseManager.parseLicenseContent, and null results are
     * skipped. If parsing throws, the loop stops and the licenses read so far are returned, so the
     * result is never null.
     */
    List readLicenses() {
        List<PCLicense> licenses = new ArrayList<>();
        try {
            String text = prefs().getString("licenses", "[]");
            Logger.logVerbose("PCStorageManager", "Licenses from storage: " + text);
            JSONArray arr = new JSONArray(text);
            for (int i = 0; i < arr.length(); ++i) {
                PCLicense license = LicenseManager.parseLicenseContent(arr.getJSONObject(i));
                if (license != null) {
                    licenses.add(license);
                }
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCStorageManager", "Failed to parse saved licenses: ", e);
        }
        return licenses;
    }

    /**
     * Replaces the whole stored array. If any license exports to null, false is returned before
     * anything is written, so the stored list stays as it was.
     */
    boolean saveLicenses(List<PCLicense> licenses) {
        try {
            SharedPreferences.Editor editor = editor();
            JSONArray arr = new JSONArray();
            for (PCLicense license : licenses) {
                JSONObject json = LicenseManager.exportLicense(license);
                if (json == null) {
                    return false;
                }
                arr.put(json);
            }
            editor.putString("licenses", arr.toString());
            editor.apply();
            return true;
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCStorageManager", "Failed to save licenses: ", e);
            return false;
        }
    }

    /**
     * Compares display names without regard to case against every stored user, so "Work" matches a
     * stored "work".
     */
    protected boolean hasUserName(String keyName) {

        List<PCUser> users = storage.readAllUsers();
        for (PCUser pcUser : users) {
            String name = pcUser.getName();
            if (name.equalsIgnoreCase(keyName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The limit counts only users that parse, so stored records that fail to parse do not count
     * toward maxRecords. Below the limit, saveUser's code is returned: 0 with storageId set, or 6.
     */
    protected int storeRecord(PCUser pcUser, String keyName) {
        Logger.logInfo("PCStorageManager", "   --- storeRecord");

        if (listUsers().size() >= maxRecords) {
            return 10;
        }

        return storage.saveUser(pcUser, keyName);
    }


    /**
     * Returns 11 for a missing storageId, an unknown record, or any updateUser failure, including
     * a user without an encrypted HMAC key. Otherwise it returns 0.
     */
    protected int updateRecord(PCUser pcUser) {
        Logger.logInfo("PCStorageManager", "   --- updateRecord");

        if (pcUser.getStorageId() == null) {
            Logger.logInfo("PCStorageManager", "Storage ID is null, nothing to update");
            return 11;
        }

        if (userExists(pcUser)) {
            return storage.updateUser(pcUser) == -1 ? 11 : 0;
        } else {
            Logger.logError("PCStorageManager", "Storage with id "+pcUser.getStorageId()+" was not found");
            return 11;
        }
    }

    protected PCUser readRecord(String keyId) {
        Logger.logInfo("PCStorageManager", "   --- readRecord");
        return storage.readUser(keyId);
    }

    /**
     * The record is read before deletion because its userId is still needed afterwards, both to
     * release the auto-signer and to address the KeyDeleted event. True means the storage entry
     * was removed; the outcome of the event is only logged.
     */
    protected boolean deleteRecord(String keyId) {
        Logger.logInfo("PCStorageManager", "   --- deleteRecord");
        if (keyId != null && !keyId.isEmpty()) {
            PCUser pcUser = readRecord(keyId);
            if (pcUser !=null && storage.deleteUser(pcUser.storageId)) {
                PCAutoSigner signer = PCSDK.getInstance().autoSigner;
                // The match on user id ignores case, and only a matching assignment is cleared.
                if ((signer.getAssignedUserId()!=null) && (signer.getAssignedUserId().equalsIgnoreCase(pcUser.getUserId()))) {
                    signer.assignUser(null, null);
                }
                PCSDK.getInstance().interactionManager.sendEvent(pcUser, new PCEvent(PCEvent.Type.KeyDeleted), new PCGeneralCallback() {
                    @Override
                    public void success() {
                        Logger.logDebug("PCStorageManager", "The event about key deletion is registered successfully");
                    }

                    @Override
                    public void error(PCError pcError, PCNetError pcNetError) {
                        Logger.logWarning("PCStorageManager", "Could not send event about the user deletion "+pcUser.userId+": "+(pcError!=null?pcError:pcNetError).getMessage());
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Returns only the users that parse, in their stored order.
     */
    protected List listUsers() {
        return storage.readAllUsers();
    }

}
