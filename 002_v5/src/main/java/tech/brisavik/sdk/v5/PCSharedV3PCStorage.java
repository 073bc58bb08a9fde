/*
 * Keeps users in the version 3 layout under its own preference key: the common fields plus the
 * combined encrypted key value as hex under KEY_VALUE, which matches store's old-storage branch.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;

import org.json.JSONObject;

@Deprecated
class PCSharedV3PCStorage extends PCSharedPCStorage {

    protected static final String PREF_KEYS_LIST = "PayControlKeysList";

    protected PCSharedV3PCStorage(Context context) {
        super(context, PREF_KEYS_LIST);
    }

    public void init() {
        super.init();
    }

    @Override
    public int getVersion() {
        return 3;
    }

    @Override
    JSONObject getJson(PCUser user) {
        JSONObject o = super.getJson(user);
        try {
            // Added after the common fields so that a failure here leaves them in place.
            o.put(PCStorageManager.StorageEnum.KEY_VALUE.getField(),
                    ByteConverter.byteToHex(user.getEncryptedKeyValue()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }
}
