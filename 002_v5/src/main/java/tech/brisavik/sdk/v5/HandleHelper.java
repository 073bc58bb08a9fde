package tech.brisavik.sdk.v5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

/**
 * Keeps track of valid handle values and their key values.
 */
class HandleHelper {
    /**
     * Map of StoreKey objects by handle, containing various valid keys.
     */
    private static HashMap<Long, StoreKey> keys = new HashMap<>();

    /**
     * Recreates the map if it was cleared to null, so callers never receive null.
     */
    protected static HashMap<Long, StoreKey> getKeys() {
        if (keys == null) {
            keys = new HashMap<>();
        }
        return keys;
    }

    /**
     * Check if {@link HandleHelper} has a handle value in its local cache.
     *
     * @param handle the handle value
     * @return true if the handle could be found
     */
    protected static boolean hasValidHandle(long handle) {
        return getKeyValueByHandle(handle) != null;
    }

    /**
     * Get key value for the given jHandle.
     *
     * @param jHandle the Handle
     * @return Key value, or null if the handle is unknown
     */
    protected static byte[] getKeyValueByHandle(long jHandle) {
        // An unknown handle gives null.
        return (getKeys().containsKey(jHandle)) ? getKeys().get(jHandle).getKeyValue() : null;
    }

    /**
     * Get full key data value for the given handles.
     *
     * @param jHandle  the Handle 1
     * @param jHandle2 the Handle 2
     * @return Full key value
     */
    protected static byte[] getFullKeyValueByHandle(long jHandle, long jHandle2) {
        // Both handles must be known, otherwise null is returned. The result is value1 followed by
        // value2, e.g. 32 + 16 bytes gives 48 bytes.
        byte[] value1 = getKeyValueByHandle(jHandle);
        byte[] value2 = getKeyValueByHandle(jHandle2);
        if ((value1 == null) || (value2 == null)) {
            return null;
        }

        byte[] dValue = new byte[value1.length + value2.length];
        System.arraycopy(value1, 0, dValue, 0, value1.length);
        System.arraycopy(value2, 0, dValue, value1.length, value2.length);

        return dValue;
    }

    /**
     * Make a full K1 || K2 key from the two key values.
     *
     * @param keyValue        Key 1
     * @param hmacSecondValue Key 2
     * @return Full K1 || K2
     */
    protected static byte[] getFullKeyValueByValues(byte[] keyValue, byte[] hmacSecondValue) {
        // Same layout as getFullKeyValueByHandle: keyValue first, then hmacSecondValue.
        if ((keyValue == null) || (hmacSecondValue == null)) {
            return null;
        }

        byte[] dValue = new byte[keyValue.length + hmacSecondValue.length];
        System.arraycopy(keyValue, 0, dValue, 0, keyValue.length);
        System.arraycopy(hmacSecondValue, 0, dValue, keyValue.length, hmacSecondValue.length);

        return dValue;
    }

    /**
     * Copy the range [start, end) of the given full key.
     *
     * @param value The full key
     * @param start Start offset of data that will be copied
     * @param end   End offset of data that will be copied
     * @return the copied part of the key
     */
    protected static byte[] getValueByKeyValue(byte[] value, int start, int end) {
        if (value == null) {
            return null;
        }

        // Arrays.copyOfRange pads with zeros when end exceeds the length. It throws if start is
        // negative, start exceeds the length, or start exceeds end.
        return Arrays.copyOfRange(value, start, end);
    }


    /**
     * Remove all keys of the given user.
     *
     * @param user The user.
     */
    protected static void removeKey(PCUser user) {
        // Handles that are not in the map are ignored.
        getKeys().remove(user.handleHmac);
        getKeys().remove(user.handleAuth);
        getKeys().remove(user.handleEcdsa);
        getKeys().remove(user.handleAutoSign);
    }

    /**
     * Remove the key by the given handle.
     *
     * @param jHandle the Handle
     */
    protected static void removeKey(long jHandle) {
        getKeys().remove(jHandle);
    }

    /**
     * Remove outdated keys.
     *
     * @param time Current time
     */
    protected static void checkKeys(long time) {
        try {
            Set<Long> keySet = getKeys().keySet();
            // Expired handles are collected first and removed afterwards, because removing while
            // iterating the key set throws ConcurrentModificationException. The catch also absorbs
            // such errors.
            ArrayList<Long> toRemove = new ArrayList<>();
            for (Long aKey : keySet) {
                StoreKey storeKey = getKeys().get(aKey);
                // Null entries are never removed by this check.
                if (storeKey != null && !checkDate(storeKey, time)) {
                    toRemove.add(aKey);
                }
            }
            for (Long aRemove : toRemove) {
                removeKey(aRemove);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Save time for all keys.
     *
     * @param time Current time
     */
    protected static void saveKeys(long time) {
        // Resets every stored key's time, restarting the timeout for all handles at once.
        try {
            Set<Long> keySet = getKeys().keySet();
            for (Long aKey : keySet) {
                getKeys().get(aKey).setTime(time);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks key validity. For validity see {@link PCSDKUtils#HANDLES_BACKGROUND_TIMEOUT}
     *
     * @param key  key to be checked
     * @param time current time
     * @return true if less than {@link PCSDKUtils#HANDLES_BACKGROUND_TIMEOUT}
     * has passed since the key's saved time
     */
    private static boolean checkDate(StoreKey key, long time) {
        // A key stays valid only while the elapsed time is strictly below the timeout. For
        // example, with a saved time of 1000 and a timeout of 300, the key is valid at 1299 and
        // expired at 1300.
        boolean result = false;
        if (key != null) {
            if (time - key.getTime() < PCSDKUtils.HANDLES_BACKGROUND_TIMEOUT) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Keep any valid handle in local store.
     *
     * @param jHandle The valid handle.
     * @param key     Key.
     */
    protected static void addKey(long jHandle, byte[] key) {
        // Replaces any key already stored under the same handle.
        getKeys().put(jHandle, new StoreKey(key));
    }
}
