/*
 * Static helpers pack a key's options into one int bitmask. Each single-bit option has a test, and
 * most have a setter that returns a new int with the bit set or cleared, so callers must keep the
 * returned value. Two-bit policy values sit in bits 5–6 and 13–14.
 */
package tech.brisavik.sdk.v5;

abstract class KeyFlags {

    static boolean hasFingerPrint(int flags) {
        return (flags & 0x001) != 0;
    }
    static int setFingerPrint(int flags, boolean enabled) {
        return enabled ? (flags | 0x001) : (flags & ~0x001);
    }

    static boolean hasDenyRenewPubKey(int flags) {
        return (flags & 0x100) != 0;
    }
    static int setDenyRenewPubKey(int flags, boolean enabled) {
        return enabled ? (flags | 0x100) : (flags & ~0x100);
    }

    static boolean hasEventCollection(int flags) {
        return (flags & 0x002) != 0;
    }

    static int setEventCollection(int flags, boolean enabled) {
        return enabled ? (flags | 0x002) : (flags & ~0x002);
    }

    static boolean hasDeviceInfoCollection(int flags) {
        return (flags & 0x004) != 0;
    }

    static int setDeviceInfoCollection(int flags, boolean enabled) {
        return enabled ? (flags | 0x004) : (flags & ~0x004);
    }

    static boolean hasSIMInfoCollection(int flags) {
        return (flags & 0x008) != 0;
    }

    static int setSIMInfoCollection(int flags, boolean enabled) {
        return enabled ? (flags | 0x008) : (flags & ~0x008);
    }

    static boolean hasLocationCollection(int flags) {
        return (flags & 0x010) != 0;
    }

    static int setLocationCollection(int flags, boolean enabled) {
        return enabled ? (flags | 0x010) : (flags & ~0x010);
    }

    static int getPasswordPolicy(int flags) {
        // Masks bits 5 and 6 and shifts them down to give a value of 0 to 3; for example, 0x45
        // masks to 0x40, which gives 2.
        return (flags & 0x60) >> 5;
    }

    /**
     * Clears bits 5–6 before OR-ing in the new policy. Only values 0 to 3 stay inside that field;
     * 4 shifts to 0x80, which is the OS-protection bit.
     */
    static int setPasswordPolicy(int flags, int policy) {
        return (flags & ~0x60) | (policy << 5);
    }

    /**
     * Reads bits 13 and 14 as a value from 0 to 3; for example, 0x4000 gives 2.
     */
    static int getExtraPolicy(int flags) {
        return ((flags & 0x6000) >> 13);
    }

    static boolean hasDenyStoreWithOSProtection(int flags) {
        return (flags & 0x80) != 0;
    }

    static int setDenyStoreWithOSProtection(int flags, boolean val) {
        return val ? (flags | 0x80) : (flags & ~0x80);
    }

    static boolean isScoringEnabled(int flags) {
        return (flags & 0x200) != 0;
    }

    static boolean isAutosignEnabled(int flags) {
        return (flags & 0x400) != 0;
    }

    static boolean isRemoteUpdateEnabled(int keyFlags) {
        return (keyFlags & 0x800) != 0;
    }

    static boolean areOnlineCredentialsRequired(int keyFlags) {
        return (keyFlags & 0x10000) != 0;
    }
}
