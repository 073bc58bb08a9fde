/*
 * Keeps users in the version 5 layout under its own preference key: the common fields plus the
 * encrypted HMAC and kAuth as separate hex fields, which matches store's branch that encodes each
 * of them.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;

import org.json.JSONObject;

class PCSharedV5PCStorage extends PCSharedPCStorage {

    protected static final String PREF_KEYS_LIST = "PCSDKKeysListV5";

    protected PCSharedV5PCStorage(Context context) {
        super(context, PREF_KEYS_LIST);
    }

    public void init() {
        super.init();
    }

    @Override
    public int getVersion() {
        return 5;
    }

    @Override
    JSONObject getJson(PCUser user) {
        JSONObject o = super.getJson(user);
        try {
            // A failing put is printed and the object is still returned, possibly without one or
            // both fields.
            o.put(PCStorageManager.StorageEnum.KEY_HMAC.getField(),
                    ByteConverter.byteToHex(user.encryptedHMAC));
            o.put(PCStorageManager.StorageEnum.KEY_KAUTH.getField(),
                    ByteConverter.byteToHex(user.kAuth));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }
}
