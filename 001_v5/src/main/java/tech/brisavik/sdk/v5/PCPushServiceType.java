/*
 * Lists the supported push services, each paired with the platform name it carries.
 */
package tech.brisavik.sdk.v5;

/**
 * Possible Push service names
 */
public enum PCPushServiceType {
    Firebase("Android"),
    HMS("Huawei"),
    Edna("Edna");

    final String platformName;

    PCPushServiceType(String platformName) {
        this.platformName = platformName;
    }
}
