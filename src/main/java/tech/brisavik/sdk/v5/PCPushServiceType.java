/*
 * Push services, each carrying a package-private string value.
 */
package tech.brisavik.sdk.v5;

public enum PCPushServiceType {
    Firebase("Android"),
    HMS("Huawei"),
    Edna("Edna");

    final String value;

    PCPushServiceType(String value) { this.value = value; }
}
