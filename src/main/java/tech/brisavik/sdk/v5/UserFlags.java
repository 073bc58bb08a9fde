/*
 * Packs several on/off options and a two-bit password policy into one int, with each option on a
 * fixed bit as the masks below lay out. Each is method reads one bit, and each set method returns
 * a new int with one bit forced on or off and all other bits kept. The policy pair reads and
 * writes bits 0x20 and 0x40 together as a number from 0 to 3. getFlag builds a complete value by
 * applying every setter to zero.
 */
package tech.brisavik.sdk.v5;

/**
 * UserFlags static class is used for user flags manipulations.
 * Use it for getting/setting user flags.
 */
class UserFlags {
    // Bit numbers (1-based):
    // 1 - WITH_FINGERPINT
    // 2 - COLLECT_EVENTS
    // 3 - COLLECT_DEVICEINFO
    // 4 - COLLECT_SIMINFO
    // 5 - COLLECT_LOCATION
    // [6,7] - PASS_POLICY
    // 8 - DENY_STORE_WITH_OS_PROTECTION
    // 9 - DENY_RENEW_PUBKEY
    // 10 - SCORING_ENABLED
    // 11 - AUTOSIGN_ENABLED
    // 12 - REMOTE_UPDATE_ENABLED

    static final Integer KEYFLAG_WITH_FINGERPINT = 0x1;
    static final Integer KEYFLAG_COLLECT_EVENTS = 0x2;
    static final Integer KEYFLAG_COLLECT_DEVICEINFO = 0x4;
    static final Integer KEYFLAG_COLLECT_SIMINFO = 0x8;
    static final Integer KEYFLAG_COLLECT_LOCATION = 0x10;
    /**
     * Unlike its neighbours this is a shift count rather than a mask: the policy field starts at
     * bit position 5, so its two bits are 0x20 and 0x40, mask 0x60.
     */
    static final Integer KEYFLAG_PASS_POLICY_POS = 0x5;
    static final Integer KEYFLAG_DENY_STORE_WITH_OS_PROTECTION = 0x80;
    static final Integer KEYFLAG_DENY_RENEW_PUBKEY = 0x100;
    static final Integer KEYFLAG_SCORING_ENABLED = 0x200;
    static final Integer KEYFLAG_AUTOSIGN_ENABLED = 0x400;
    static final Integer KEYFLAG_REMOTE_UPDATE_ENABLED = 0x800;

    /**
     * Each is method masks one bit and reports whether it is set, ignoring all other bits.
     */
    static boolean isWithFingerPrint(int f) {
        return ((f & KEYFLAG_WITH_FINGERPINT) != 0);
    }

    /**
     * Each set method ORs the mask in for true or ANDs with its complement for false, and returns
     * the result rather than changing the caller's variable; for example 0x3 with true stays 0x3
     * because bit 0x1 is already on, and with false becomes 0x2.
     */
    static int setWithFingerPrint(int f, boolean b) {
        return b ? (f | KEYFLAG_WITH_FINGERPINT) : (f & ~(KEYFLAG_WITH_FINGERPINT));
    }

    static boolean isDenyRenewPubKey(int f) {
        return ((f & KEYFLAG_DENY_RENEW_PUBKEY) != 0);
    }

    static int setDenyRenewPubKey(int f, boolean b) {
        return b ? (f | KEYFLAG_DENY_RENEW_PUBKEY) : (f & ~(KEYFLAG_DENY_RENEW_PUBKEY));
    }

    static boolean isCollectEvents(int f) {
        return ((f & KEYFLAG_COLLECT_EVENTS) != 0);
    }

    static int setCollectEvents(int f, boolean b) {
        return b ? (f | KEYFLAG_COLLECT_EVENTS) : (f & ~(KEYFLAG_COLLECT_EVENTS));
    }

    static boolean isCollectDeviceInfo(int f) {
        return ((f & KEYFLAG_COLLECT_DEVICEINFO) != 0);
    }

    static int setCollectDeviceInfo(int f, boolean b) {
        return b ? (f | KEYFLAG_COLLECT_DEVICEINFO) : (f & ~(KEYFLAG_COLLECT_DEVICEINFO));
    }

    static boolean isCollectSIMInfo(int f) {
        return ((f & KEYFLAG_COLLECT_SIMINFO) != 0);
    }

    static int setCollectSIMInfo(int f, boolean b) {
        return b ? (f | KEYFLAG_COLLECT_SIMINFO) : (f & ~(KEYFLAG_COLLECT_SIMINFO));
    }

    static boolean isCollectLocation(int f) {
        return ((f & KEYFLAG_COLLECT_LOCATION) != 0);
    }

    static int setCollectLocation(int f, boolean b) {
        return b ? (f | KEYFLAG_COLLECT_LOCATION) : (f & ~(KEYFLAG_COLLECT_LOCATION));
    }

    /**
     * Keeps only bits 0x20 and 0x40 and shifts them down into the range 0 to 3; for example f =
     * 0x47 gives 0x47 & 0x60 = 0x40, and 0x40 >> 5 = 2.
     */
    static int getPasswordPolicy(int f) {
        return (f & ((1 << KEYFLAG_PASS_POLICY_POS) | (1 << (KEYFLAG_PASS_POLICY_POS + 1)))) >> KEYFLAG_PASS_POLICY_POS;
    }

    /**
     * Clears both policy bits, then ORs in v shifted up by five; v is not masked, so only values 0
     * to 3 stay inside the field. For example f = 0x47 and v = 1: clearing gives 0x07, and 0x07 |
     * 0x20 = 0x27.
     */
    static int setPasswordPolicy(int f, int v) {
        return (f & ~(1 << KEYFLAG_PASS_POLICY_POS) & ~(1 << (KEYFLAG_PASS_POLICY_POS + 1))) | (v << KEYFLAG_PASS_POLICY_POS);
    }

    static boolean isDenyStoreWithOSProtection(int f) {
        return ((f & KEYFLAG_DENY_STORE_WITH_OS_PROTECTION) != 0);
    }

    static int setDenyStoreWithOSProtection(int f, boolean b) {
        return b ? (f | KEYFLAG_DENY_STORE_WITH_OS_PROTECTION) : (f & ~(KEYFLAG_DENY_STORE_WITH_OS_PROTECTION));
    }

    static boolean isScoringEnabled(int f) {
        return ((f & KEYFLAG_SCORING_ENABLED) != 0);
    }

    static int setScoringEnabled(int f, boolean b) {
        return b ? (f | KEYFLAG_SCORING_ENABLED) : (f & ~(KEYFLAG_SCORING_ENABLED));
    }

    static boolean isAutosignEnabled(int f) {
        return ((f & KEYFLAG_AUTOSIGN_ENABLED) != 0);
    }

    static int setAutosignEnabled(int f, boolean b) {
        return b ? (f | KEYFLAG_AUTOSIGN_ENABLED) : (f & ~(KEYFLAG_AUTOSIGN_ENABLED));
    }

    static boolean isRemoteUpdateEnabled(int f) {
        return ((f & KEYFLAG_REMOTE_UPDATE_ENABLED) != 0);
    }

    static int setRemoteUpdateEnabled(int f, boolean b) {
        return b ? (f | KEYFLAG_REMOTE_UPDATE_ENABLED) : (f & ~(KEYFLAG_REMOTE_UPDATE_ENABLED));
    }

    static int getFlag(boolean withFingerPrint,
                       boolean collectEvents,
                       boolean collectDeviceInfo,
                       boolean collectSimInfo,
                       boolean collectLocation,
                       int passwordPolicy,
                       boolean denyStoreWithOsProtection,
                       boolean denyRenewPubKey,
                        boolean isScoringEnabled,
                        boolean isAutosignEnabled,
                        boolean isRemoteUpdateEnabled) {

        // Starting from zero makes every bit come only from its argument; the fields do not
        // overlap, so for policy values 0 to 3 the order of the setter calls does not change the
        // result.
        int flag = 0;
        flag = setWithFingerPrint(flag, withFingerPrint);
        flag = setCollectEvents(flag, collectEvents);
        flag = setCollectDeviceInfo(flag, collectDeviceInfo);
        flag = setCollectSIMInfo(flag, collectSimInfo);
        flag = setCollectLocation(flag, collectLocation);
        flag = setPasswordPolicy(flag,passwordPolicy);
        flag = setDenyStoreWithOSProtection(flag, denyStoreWithOsProtection);
        flag = setDenyRenewPubKey(flag, denyRenewPubKey);
        flag = setScoringEnabled(flag,isScoringEnabled);
        flag = setAutosignEnabled(flag,isAutosignEnabled);
        flag = setRemoteUpdateEnabled(flag,isRemoteUpdateEnabled);

        return flag;
    }
}
