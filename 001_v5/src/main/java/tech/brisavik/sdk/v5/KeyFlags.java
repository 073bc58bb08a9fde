/*
 * Packs a key's options into one int: single-bit flags at bits 0 to 4, 7 to 11 and 16, a two-bit
 * password policy at bits 5-6 and a two-bit protection level at bits 13-14. Each is or get method
 * reads one field from a given flags value, and each with method returns a new int with one field
 * set or cleared. The argument itself is unchanged, so callers must keep the returned value.
 */
package tech.brisavik.sdk.v5;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly.
 */
abstract class KeyFlags {

    /**
     * Key flag FINGERPRINT bit 0
     */
    static final int FINGERPRINT_FLAG = 1 << 0;

    /**
     * Key flag DENY_RENEW_PUB_KEY bit 8
     */
    static final int DENY_RENEW_PUB_KEY_FLAG = 1 << 8;

    /**
     * Key flag COLLECT_EVENTS bit 1
     */
    static final int COLLECT_EVENTS_FLAG = 1 << 1;

    /**
     * Key flag COLLECT_DEVICE_INFO bit 2
     */
    static final int COLLECT_DEVICE_INFO_FLAG = 1 << 2;

    /**
     * Key flag COLLECT_SIM_INFO bit 3
     */
    static final int COLLECT_SIM_INFO_FLAG = 1 << 3;

    /**
     * Key flag COLLECT_LOCATION bit 4
     */
    static final int COLLECT_LOCATION_FLAG = 1 << 4;

    /**
     * Key password policy bit 5-6
     */
    static final int KEY_PASSWORD_POLICY_MASK = 3 << 5;

    /**
     * Key flag DENY_STORE_WITH_OS_PROTECTION bit 7
     */
    static final int DENY_STORE_WITH_OS_PROTECTION_FLAG = 1 << 7;

    /**
     * Key flag bit 9
     */
    static final int FLAG_BIT9 = 1 << 9;
    /**
     * Key flag bit 10
     */
    static final int FLAG_BIT10 = 1 << 10;

    static final int FLAG_BIT11 = 1 << 11;

    static final int FLAG_BIT16 = 1 << 16;

    /**
     * Key protection level bit 13-14
     */
    static final int KEY_PROTECTION_LEVEL_MASK = 3 << 13;

    /**
     * Tests bit 0 alone, so the other bits in keyFlags do not affect the result.
     */
    static boolean isFingerPrintFlag(final int keyFlags) {
        return (keyFlags & FINGERPRINT_FLAG) != 0;
    }

    /**
     * Setting ORs the bit in and clearing ANDs with its complement, so both are idempotent: for
     * example 0x21 with false gives 0x20, and 0x20 with true gives 0x21.
     */
    static int withFingerPrintFlag(final int keyFlags, final boolean isFingerPrintAuth) {
        return isFingerPrintAuth ? keyFlags | FINGERPRINT_FLAG : keyFlags & ~FINGERPRINT_FLAG;
    }

    static boolean isDenyRenewPubKeyFlag(final int keyFlags) {
        return (keyFlags & DENY_RENEW_PUB_KEY_FLAG) != 0;
    }

    static int withDenyRenewPubKeyFlag(final int keyFlags, final boolean denyRenewPubKey) {
        return denyRenewPubKey ? keyFlags | DENY_RENEW_PUB_KEY_FLAG :
                keyFlags & ~DENY_RENEW_PUB_KEY_FLAG;
    }

    static boolean isCollectEventsFlag(final int keyFlags) {
        return (keyFlags & COLLECT_EVENTS_FLAG) != 0;
    }

    static int withCollectEventsFlag(final int keyFlags, final boolean collectEvents) {
        return collectEvents ? keyFlags | COLLECT_EVENTS_FLAG :
                keyFlags & ~COLLECT_EVENTS_FLAG;
    }

    static boolean isCollectDeviceInfoFlag(final int keyFlags) {
        return (keyFlags & COLLECT_DEVICE_INFO_FLAG) != 0;
    }

    static int withCollectDeviceInfoFlag(final int keyFlags, final boolean collectDeviceInfo) {
        return collectDeviceInfo ? keyFlags | COLLECT_DEVICE_INFO_FLAG :
                                   keyFlags & ~COLLECT_DEVICE_INFO_FLAG;
    }

    static boolean isCollectSIMInfoFlag(final int keyFlags) {
        return (keyFlags & COLLECT_SIM_INFO_FLAG) != 0;
    }

    static int withCollectSIMInfoFlag(final int keyFlags, final boolean collectSIMInfo) {
        return collectSIMInfo ? keyFlags | COLLECT_SIM_INFO_FLAG :
                                keyFlags & ~COLLECT_SIM_INFO_FLAG;
    }

    static boolean isCollectLocationFlag(final int keyFlags) {
        return (keyFlags & COLLECT_LOCATION_FLAG) != 0;
    }

    static int withCollectLocationFlag(final int keyFlags, final boolean collectLocation) {
        return collectLocation ? keyFlags | COLLECT_LOCATION_FLAG :
                keyFlags & ~COLLECT_LOCATION_FLAG;
    }

    /**
     * Masks bits 5-6 and shifts them down, giving 0 to 3; for example 0x40 masked with 0x60 stays
     * 0x40, and shifted right by 5 gives 2.
     */
    static int getPasswordPolicy(final int keyFlags) {
        return (keyFlags & KEY_PASSWORD_POLICY_MASK) >> 5;
    }

    /**
     * Clears bits 5-6 and ORs in policy shifted by 5, so policy 2 on 0x7F gives 0x1F | 0x40 =
     * 0x5F. Only values 0 to 3 stay inside the two-bit field, because policy itself is not masked.
     */
    static int withPasswordPolicy(final int keyFlags, final int policy) {
        return (keyFlags & ~KEY_PASSWORD_POLICY_MASK) | (policy << 5);
    }

    /**
     * Reads bits 13-14 as 0 to 3 through the mask 0x6000 and a shift of 13; for example 0x2000
     * gives 1 and 0x6000 gives 3.
     */
    static int getProtectionLevel(final int keyFlags) {
        return (keyFlags & KEY_PROTECTION_LEVEL_MASK) >> 13;
    }

    static boolean isDenyStoreWithOSProtectionFlag(final int keyFlags) {
        return (keyFlags & DENY_STORE_WITH_OS_PROTECTION_FLAG) != 0;
    }

    static int withDenyStoreWithOSProtectionFlag(final int keyFlags, final boolean denyStore) {
        return denyStore ? keyFlags | DENY_STORE_WITH_OS_PROTECTION_FLAG :
                           keyFlags & ~DENY_STORE_WITH_OS_PROTECTION_FLAG;
    }

    /**
     * Tests bit 9 alone, like the other single-bit readers below.
     */
    static boolean isFlagBit9(final int keyFlags) {
        return (keyFlags & FLAG_BIT9) != 0;
    }

    static boolean isFlagBit10(final int keyFlags) {
        return (keyFlags & FLAG_BIT10) != 0;
    }

    static boolean isFlagBit11(final int keyFlags) {
        return (keyFlags & FLAG_BIT11) != 0;
    }

    static boolean isFlagBit16(final int keyFlags) {
        return (keyFlags & FLAG_BIT16) != 0;
    }
}
