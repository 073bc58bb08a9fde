/*
 * Manages the SDK's user key records across versioned storage backends, plus a private
 * SharedPreferences file of settings. The constructor registers the object as the shared instance
 * and runs init. Init handles first-launch cleanup, seeds the fingerprint version, adds a V3 and
 * then a V5 storage, and drops any non-current storage that lists no users. Record lookups search
 * the storages in list order. New records go to the version-5 storage unless the user names
 * another version. Deleting a record, and moving a user to version 5 through that deletion, prunes
 * emptied old storages afterwards.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Logger supplies the i, d and e logging calls used below.
 */
class PCStorageManager implements Logger {
    /**
     * Version a storage must report to count as current; getCurrentStorage and checkStorages
     * compare against it, and updateStorageForUser moves users to it.
     */
    static final int CURRENT_VERSION = 5;
    /**
     * Written as the fingerprint version by init when neither a fingerprint random nor a version
     * is stored.
     */
    static final int VERSION_FOR_ECDSA_ENCRYPT = 3;

    static final int DB_ERROR = -1;

    /**
     * Upper bound on records across all storages together; storeRecord refuses a new record with
     * code 10 once this many exist. Being public and non-final, it can be changed at runtime.
     */
    public static int KEYS_MAX_COUNT = 64;

    /**
     * Returns whichever manager was constructed last, or null before any construction.
     */
    protected static PCStorageManager getInstance() {
        return PCStorageManager.instance;
    }

    // Синглтон
    private static PCStorageManager instance = null;

    // Специальные поля для хранения нужной информации
    enum StorageEnum {
        /**
         * Each constant carries the string returned by getField; the constants are not read in
         * this class.
         */
        KEYS_TABLE_NAME ("keys"),
        KEY_ID("_id"),
        KEY_NAME("key_name"),
        SUGGESTED_USER_NAME("suggested_user_name"),
        USER_ID("user_id"),
        KEY_VALUE("key_value"),
        KEY_HMAC("key_hmac"),
        KEY_KAUTH("key_kauth"),
        KEY_TYPE_SYSTEM("key_type_system"),
        KEY_ID_SYSTEM("key_id_system"),
        KEY_NAME_SYSTEM("key_name_system"),
        KEY_FINGERPRINT("key_fingerprint"),
        KEY_FINGERPRINT_SET("key_fingerprint_set"),
        KEY_KEYS_FLAG("key_keys_flag"),
        KEY_DEVICETOKEN("key_devicetoken"),
        KEY_UUID("key_uuid"),
        KEY_CHECKSUM_KEY_VALUE("key_checksum_key_value"),
        KEY_CHECKSUM_PRIVATE_KEY("key_checksum_private_key"),
        KEY_CHECKSUM_PRIVATE_AUTO_SIGN_KEY("key_checksum_private_autosign_key"),

        KEY_URL_ONLINE("key_url_online"),
        KEY_URL_IS("key_url_is"),
        DATE("date"),
        STORAGE_VERSION("storage_version"),
        KEY_VERSION("key_version"),
        API_VERSION("api_version"),
        ENCRYPTING_ALGORITHM("encryptingAlgorithm"),
        EXT_AUTH_AVAILABLE_METHODS("ext_auth_available_methods"),
        WAS_AUTH_ENCRYPTED("was_auth_encrypted"),
        PUBLIC_KEY("public_key"),
        PRIVATE_KEY("private_key"),
        PUBLIC_AUTOSIGN_KEY("public_autosign_key"),
        PRIVATE_AUTOSIGN_KEY("private_autosign_key"),
        KEY_GIB("key_gib"),
        KEY_AUTH_CODE_EXPIRATION_INTERVAL("key_auth_code_expiration_interval"),
        KEY_CONFIRM_CODE_EXPIRATION_INTERVAL("key_confirm_code_expiration_interval");

        private String field;

        StorageEnum(String field) {
            this.field = field;
        }

        public String getField() {
            return field;
        }
    }


    // Константы с названиями настроечных полей
    static final String PREF_NAME = Utilities.isLegacy() ? "com.safetech.paycontrol.sdk" : "tech.brisavik.sdk.v5";
    /**
     * Like PREF_NAME, this key depends on Utilities.isLegacy(), which is evaluated once when the
     * class is initialised.
     */
    static final String PREF_FIRST_LAUNCH = Utilities.isLegacy() ? "PayControlFirstLaunch" : "PCSDKFirstLaunch";

    // Константы, используемые в шифровании (e.g. для ключевых данных)
    static final int CURRENT_FINGERPRINT_VERSION  = 3;

    /**
     * Key of the stored string read by getFingerprintRandom; deviceFingerprintRandom exposes it
     * only for fingerprint version 2.
     */
    static final String PREF_FINGERPRINT_RANDOM = "fingerprint_random";
    static final String PREF_FINGERPRINT_VERSION = "fingerprint_version";
    static final String PREF_AUTO_SIGN = "auto_sign";

    private Context context;
    /**
     * Storage backends in search order; filled by init and findStoreByStorageVersion, pruned by
     * checkStorages.
     */
    private List<PCStorage> pcStorages;

    private List<PCStorage> getPCStorages() {
        if (pcStorages == null) {
            pcStorages = new ArrayList<>();
        }
        return pcStorages;
    }

    /**
     * Drops each storage whose version is not CURRENT_VERSION and whose list is empty, so a V3
     * storage stays only while it holds a record. Removals are collected first because removing
     * during the for-each loop would throw ConcurrentModificationException.
     */
    private void checkStorages() {
        List<PCStorage> nonCurrentStorages = new ArrayList<>();
        for (PCStorage pcStorage : getPCStorages()) {
            if (pcStorage.getVersion() != CURRENT_VERSION && pcStorage.list().isEmpty()) {
                nonCurrentStorages.add(pcStorage);
            }
        }
        getPCStorages().removeAll(nonCurrentStorages);
    }

    /**
     * Returns the first storage with version CURRENT_VERSION, or null if none is listed.
     */
    private PCStorage getCurrentStorage() {
        PCStorage pcStorage = null;
        for (PCStorage ps : getPCStorages()) {
            if (ps.getVersion() == CURRENT_VERSION) {
                pcStorage = ps;
                break;
            }
        }
        return pcStorage;
    }

    /**
     * Finds the first storage, in list order, whose read returns a user for the id; null when none
     * knows it.
     */
    private PCStorage findStoreByStorageID(String storageID) {
        PCStorage pcStorage = null;
        for (PCStorage ps : getPCStorages()) {
            if (ps.read(storageID) != null) {
                pcStorage = ps;
                break;
            }
        }
        return pcStorage;
    }

    /**
     * Publishes itself as the shared instance before init runs, so a later construction replaces
     * the earlier one.
     */
    PCStorageManager(Context context) {
        PCStorageManager.instance = this;
        this.context = context;
        this.init();
    }

    void init() {
        // The preference defaults to true, so checkInvalidKey runs until the flag is stored as
        // false just after.
        if (isFirstLaunch()) {
            CryptoStoreUtils.checkInvalidKey(context);
            setFirstLaunch(false);
        }

        // A fresh install has no random and reads version 0, so it is marked with version 3; an
        // install that already has either keeps its values.
        if (getFingerprintRandom().isEmpty() && getFingerprintVersion() == 0) {
            setFingerprintVersion(VERSION_FOR_ECDSA_ENCRYPT);
        }

        // V3 is added before V5, so readRecord and findStoreByStorageID look in V3 first;
        // checkStorages then removes V3 if it is empty.
        getPCStorages().add(new PCSharedV3PCStorage(context));
        getPCStorages().add(new PCSharedV5PCStorage(context));
        checkStorages();
    }

    @SuppressWarnings("WeakerAccess")
    SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("WeakerAccess")
    SharedPreferences.Editor getEditor() {
        // Each call returns a new editor; a change is saved only if apply or commit is called on
        // that same editor.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
    }

    boolean isFirstLaunch() {
        return getSharedPreferences().getBoolean(PREF_FIRST_LAUNCH, true);
    }

    void setFirstLaunch(boolean firstLaunch) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(PREF_FIRST_LAUNCH, firstLaunch);
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // reporting no result.
        editor.apply();
    }

    int getFingerprintVersion() {
        return getSharedPreferences().getInt(PREF_FINGERPRINT_VERSION, 0);
    }

    void setFingerprintVersion(int version) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(PREF_FINGERPRINT_VERSION, version);
        editor.apply();
    }

    String deviceFingerprintRandom() {
        // Only fingerprint version 2 uses the stored random; any other version, including the 3
        // seeded by init, yields the empty string.
        return getFingerprintVersion() == 2 ? getFingerprintRandom() : "";
    }

    String getFingerprintRandom() {
        return getSharedPreferences().getString(PREF_FINGERPRINT_RANDOM,"");
    }

    String loadAutoSignInfo() {
        // Returns {} when nothing was saved, the same value saveAutoSignInfo writes for null.
        return getSharedPreferences().getString(PREF_AUTO_SIGN, "{}");
    }

    void saveAutoSignInfo(String updateInfo) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(PREF_AUTO_SIGN, updateInfo == null ? "{}" : updateInfo);
        editor.apply();
    }

    /**
     * Checks run in a fixed order and return the first failing code, or 0: empty password 4,
     * policy failure 17, empty name 3, duplicate name 8. For example an empty password with an
     * empty name gives 4. With upsert true, an empty but non-null name and an existing name both
     * pass.
     */
    protected int checkPCUserInfo(PCUser pcUser, String name, String password, boolean upsert) {
        if (password == null || password.length() == 0) {
            return 4; // empty password
        }
        if (!Password.isValid(password,pcUser.getPasswordPolicy())) {
            return 17; // password does not match the policy
        }
        // A null name fails even when upsert is true.
        if (name == null || (name.length() == 0 && !upsert)) {
            return 3; // empty name
        }
        if (isNameExist(name) && !upsert) {
            return 8; // name already taken
        }
        return 0;
    }

    @SuppressWarnings("SameReturnValue")
    protected PCStorage findStoreByStorageVersion(int version) {
        PCStorage pcStorage = null;
        for (PCStorage ps : getPCStorages()) {
            if (ps.getVersion() == version) {
                pcStorage = ps;
                break;
            }
        }
        if (pcStorage == null) {
            switch (version) {
                case 3:
                    pcStorage = new PCSharedV3PCStorage(context);
                    break;
                case 5:
                    pcStorage = new PCSharedV5PCStorage(context);
                    break;
                default: pcStorage = null;
            }
            if (pcStorage != null) {
                getPCStorages().add(pcStorage);
            }
        }
        return pcStorage;
    }

    /**
     * Compares names ignoring case across all storages; the break only leaves the inner loop, so
     * the outer loop still visits the remaining storages.
     */
    protected boolean isNameExist(String name) {
        boolean nameExist = false;

        for (PCStorage ps : getPCStorages()) {
            List<PCUser> pcUserList = ps.list();
            for (PCUser pcUser : pcUserList) {
                if (pcUser.getName().equalsIgnoreCase(name)) {
                    nameExist = true;
                    break;
                }
            }
        }
        return nameExist;
    }

    protected int storeRecord(PCUser pcUser, String keyValue, String PIN) {
        i("   --- storeRecord");

        // The limit counts records in all storages together: with 64 stored, the next one is
        // refused with 10 before any storage is chosen.
        final List<PCUser> list = listRecords();
        if (list.size() >= KEYS_MAX_COUNT) {
            return 10; // maximum number of keys reached
        }

        PCStorage pcStorage = null;

        // A storageVersion of 0 means none was chosen, so the current version-5 storage is used; a
        // nonzero version selects or creates that storage.
        if (pcUser.storageVersion != 0) {
            pcStorage = findStoreByStorageVersion(pcUser.storageVersion);
        } else {
            pcStorage = getCurrentStorage();
        }

        return pcStorage.store(pcUser, keyValue, PIN);
    }

    protected int updateRecord(PCUser pcUser) {
        i("   --- updateRecord");

        int error;

        PCStorage pcStorage = findStoreByStorageID(pcUser.getStorageId());
        if (pcStorage != null) {
            // A -1 from update and a missing storage both map to 11; any other update result
            // counts as success.
            error = pcStorage.update(pcUser) == -1 ? 11 : 0;
        } else {
            e("Storage with id " + pcUser.getStorageId() + " was not found");
            error = 11;
        }
        return error;
    }

    /**
     * Returns the first match in list order, or null when no storage has the id.
     */
    protected PCUser readRecord(String userId) {
        i("   --- readRecord");
        PCUser pcUser = null;
        for (PCStorage ps : getPCStorages()) {
            pcUser = ps.read(userId);
            if (pcUser != null) {
                break;
            }
        }
        return pcUser;
    }

    protected boolean deleteRecord(String userId) {
        i("   --- deleteRecord");
        // Null or empty ids are rejected before any storage is touched.
        if (userId == null || userId.isEmpty()) {
            return false;
        }
        boolean isRemoved = false;
        // Read before deletion because the user id and registered push token are needed afterwards
        // for the auto-signer check and the KeyDeleted event.
        final PCUser pcUser = readRecord(userId);
        final PCStorage pcStorage = findStoreByStorageID(userId);
        if (pcStorage != null) {
            isRemoved = pcStorage.delete(userId);
        }
        if (isRemoved) {
            PCAutoSigner currentAutoSigner = PCAutoSigner.getInstance();
            // Resets the auto-signer only if it is assigned to the deleted user, comparing ids
            // ignoring case.
            if (currentAutoSigner.getAssignedUserId() != null && currentAutoSigner.getAssignedUserId().equalsIgnoreCase(pcUser.getUserId())) {
                currentAutoSigner.reset();
            }
            // The event's outcome reaches only this callback, which just logs; the returned value
            // depends on the local delete alone.
            PCInteractionManager.getInstance().sendEvent(pcUser, new PCEvent(PCEvent.Type.KeyDeleted, pcUser.getRegisteredPushToken()), new PCNetCallback() {
                @Override
                public void success() {
                    PCStorageManager.this.d("The event about key deletion is registered successfully");
                }

                @Override
                public void error(PCNetError netError) {
                    PCStorageManager.this.d("Cannot register event about the user deletion: " + (netError == null ? "unknown reason" : netError.getMessage()));
                }
            });

            // Pruning here lets an old storage that just lost its last record drop out of the
            // list.
            checkStorages();
        }
        return isRemoved;
    }

    /**
     * Builds a new list from every storage's users in list order, so adding or removing entries
     * does not affect the storages.
     */
    protected List<PCUser> listRecords() {
        List<PCUser> pcUserList = new ArrayList<>();
        for (PCStorage ps : getPCStorages()) {
            pcUserList.addAll(ps.list());
        }
        return pcUserList;
    }

    /**
     * Only PCSharedPCStorage instances are cleared; other storages are left as they are, and the
     * list is not pruned here.
     */
    protected void deleteAllRecords() {
        for (PCStorage ps : getPCStorages()) {
            if (ps instanceof PCSharedPCStorage) {
                PCSharedPCStorage sps = (PCSharedPCStorage)ps;
                sps.removeAllKeys();
            }
        }
    }

    protected void updateStorageForUser(PCUser pcUser, String PIN) {
        // Set first so that the storeRecord call below targets the version-5 storage.
        pcUser.storageVersion = CURRENT_VERSION;
        PCUser user = readRecord(pcUser.getStorageId());
        if (user != null) {
            i("updateStorageForUser");
            // Captured before deleteRecord, after which findStoreByStorageID would no longer find
            // the user.
            final int oldVersion = findStoreByStorageID(pcUser.getStorageId()).getVersion();
            // Going through deleteRecord also resets a matching auto-signer, sends the KeyDeleted
            // event and prunes storages, as any deletion does.
            deleteRecord(pcUser.getStorageId());
            int error = storeRecord(pcUser, pcUser.getName(), PIN);
            // If storing in version 5 fails, the user is stored again under its old version, which
            // findStoreByStorageVersion re-creates if it was pruned; a second failure is only
            // logged.
            if (error != 0) {
                e("Cannot store the key in the current storage: " + error);
                pcUser.storageVersion = oldVersion;
                error = storeRecord(pcUser, pcUser.getName(), PIN);
                if (error != 0) {
                    e("Cannot store the key back in storage version " + oldVersion + ": " + error);
                }
            }
        }
    }

}
