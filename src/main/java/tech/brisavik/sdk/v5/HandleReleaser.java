/*
 * Maps long handles to key entries in one static table, and each access takes the class lock. An
 * entry holds either a KeyStore alias or key bytes wrapped in a SecureKeyHolder; registerAlias and
 * registerKey each fill one of the two and leave the other null.
 */
package tech.brisavik.sdk.v5;

import java.util.HashMap;

/**
 * Handles of the KYC session keys: each refers to a key kept in the Android KeyStore (by alias) or
 * to a private key held in memory.
 */
final class HandleReleaser {

    static final class KeyEntry {
        private final String alias;
        private final SecureKeyHolder key;

        KeyEntry(String alias, byte[] key) {
            this.alias = alias;
            // A null key leaves the holder null, so getKey returns null for alias-only entries.
            this.key = key == null ? null : new SecureKeyHolder(key);
        }

        String getAlias() {
            return alias;
        }

        byte[] getKey() {
            return key == null ? null : key.getKey();
        }
    }

    /**
     * A plain HashMap; every access goes through a synchronized static method, so calls from
     * different threads are serialised.
     */
    private static final HashMap<Long, KeyEntry> entries = new HashMap<>();

    private HandleReleaser() {
    }

    static synchronized void register(long handle, String alias, byte[] key) {
        // Registering the same handle again replaces the old entry.
        entries.put(handle, new KeyEntry(alias, key));
    }

    static void registerAlias(long handle, String alias) {
        register(handle, alias, null);
    }

    static void registerKey(long handle, byte[] key) {
        register(handle, null, key);
    }

    static synchronized KeyEntry getEntry(long handle) {
        return entries.get(handle);
    }

    static boolean contains(long handle) {
        return getEntry(handle) != null;
    }

    static byte[] getKeyData(long handle) {
        KeyEntry entry = getEntry(handle);
        // Null both for an unknown handle and for an alias-only entry.
        return entry == null ? null : entry.getKey();
    }

    static synchronized void release(long handle) {
        // Removing a handle that is not registered does nothing.
        entries.remove(handle);
    }
}
