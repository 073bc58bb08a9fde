/*
 * Keeps a process-wide map from long handles to SecureKeyHolder objects whose key bytes expire by
 * timestamp. putKey adds a key, and getKeyBytes and getKeyHolder read it back by handle. saveKeys
 * restamps every holder with the given time, and removeExpired drops holders whose age reaches
 * SdkHelper.timeSyncTimeoutMs. copyRange is a null-tolerant array slice used by the importers.
 */
package tech.brisavik.sdk.v5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

abstract class KeyHandleStore {
    /**
     * Raw map whose keys are boxed Long handles and whose values are SecureKeyHolder objects.
     */
    private static HashMap handles = new HashMap();

    protected static HashMap getHandles() {
        if (handles == null)
            handles = new HashMap();

        return handles;
    }

    protected static byte[] getKeyBytes(long handle) {
        // Returns null both for an unknown handle and for a holder whose key is null.
        return getHandles().containsKey(handle) ?
            ((SecureKeyHolder)getHandles().get(handle)).getKey() : null;
    }

    protected static SecureKeyHolder getKeyHolder(long handle) {
        return (SecureKeyHolder)getHandles().get(handle);
    }

    protected static boolean hasKey(long handle) {
        SecureKeyHolder sk = getKeyHolder(handle);
        return sk != null && sk.getKey() != null;
    }

    protected static byte[] copyRange(byte[] source, int from, int to) {
        return source == null ? null : Arrays.copyOfRange(source, from, to);
    }

    protected static void removeKeys(PCUser fromUser) {
        getHandles().remove(fromUser.passwordHandle);
        getHandles().remove(fromUser.credentialsHandle);
    }

    protected static void removeKey(long handle) {
        getHandles().remove(handle);
    }

    protected static void removeExpired(long currentTime) {
        try {

            Set<Long> _handles = getHandles().keySet();
            // Expired handles are collected first and removed after the loop, since removing
            // entries while iterating over keySet would throw ConcurrentModificationException.
            ArrayList<Long> expired = new ArrayList<>();
            for(Long key : _handles) {
                SecureKeyHolder sk = (SecureKeyHolder) getHandles().get(key);
                if (sk == null)
                    continue;

                if (!isKeyValid(sk, currentTime)) {
                    expired.add(key);
                }
            }
            for(Long key : expired)
                removeKey(key);
        } catch (Exception ex) {
            Logger.logErrorWithThrowable("HandleHelper", "Caught exception while checking keys", ex);
        }
    }

    protected static void saveKeys(long currentTime) {
        try {
            Set<Long> handles = KeyHandleStore.getHandles().keySet();
            for(Long key : handles) {
                SecureKeyHolder holder = (SecureKeyHolder) KeyHandleStore.getHandles().get(key);
                holder.setTimestamp(currentTime);
            }
        } catch (Exception ex) {
            Logger.logErrorWithThrowable("HandleHelper", "Caught exception while saving keys", ex);
        }
    }

    private static boolean isKeyValid(SecureKeyHolder storeKey, long currentTime) {
        boolean isKeyValid = false;
        if (storeKey != null) {
            // A key is valid while its age is strictly below the timeout. Stamped at 1000 with a
            // 600 ms timeout, a key is valid at 1599 and expired at 1600.
            isKeyValid = (currentTime - storeKey.getTimestamp()) < SdkHelper.timeSyncTimeoutMs;
        }

        return isKeyValid;
    }

    protected static void putKey(long handle, byte[] key) {
        getHandles().put(handle, new SecureKeyHolder(key));
    }
}
