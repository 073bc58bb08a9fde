package tech.brisavik.sdk.v5;

import android.content.Context;
import android.os.Build;

/**
 * Library may use different store types depending of the device android version.
 */

public final class CryptoStoreUtils {

    private static CryptoSessionBase instance;

    /**
     * Get store for a specific android version
     * @param context the application context
     */
    private static CryptoSessionBase getStore(Context context) {

        if (instance == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                instance = new RsaKeyStoreCryptoStore(context);
            } else {
                instance = new CryptoStoreAESWithCBC();
            }
        }
        return instance;
    }

    /**
     * Encrypt a clean data with a store
     * @param data the clean data
     * @return encrypted data, null if errors occurred
     */
    public static byte[] encode(byte[] data) {
        return getStore(null).wrap(data);
    }

    /**
     * Decrypt an encrypted data with a store
     * @param encoded the encrypted data
     * @return decrypted data, null if errors occurred
     */
    public static byte[] decode(byte[] encoded) {
         return getStore(null).unwrap(encoded);
    }

    /**
     * Decrypt an encrypted data encoded the legacy way
     * @return decrypted data. Null if errors occurred
     */

    public static byte[] decodeLegacy(byte[] encoded) {
        // Chosen by API level alone, independent of the cached store.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return RsaKeyStoreCryptoStore.decodeWithHardwareKey(encoded);
        } else  {
            return AesEcbCryptoStore.decodeWithHardwareKey(encoded);
        }
    }

    /**
     * Runs isReady up front so the key and IV are created before first use.
     */
    static void initialize(Context context) {
        getStore(context).isReady();
    }

    /**
     * Clear data related to the store.
     * @return true if no errors occurred
     */
    static boolean clearStore(Context context) {
        // On API 23 and above, deleteInvalidKey deletes the key and IV.
        return getStore(context).deleteInvalidKey();
    }
}
