/*
 * License record with name, version, content and an expiry in seconds. createTrialLicense builds
 * one that passes isValid, which compares name, version and content to fixed strings. equals,
 * hashCode and toString use those four fields and leave out the two key byte arrays.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;

import java.util.Objects;

final public class PCLicense {

    String name;
    String version;
    String content;
    long validUntil;
    byte[] keyMaterial;

    byte[] signingKey;

    static PCLicense createTrialLicense() {
        PCLicense trialLicense = new PCLicense();
        trialLicense.name = "cp_csp";
        trialLicense.version = "5.0";
        trialLicense.content = "LICENSE-KEY-PLACEHOLDER";

        long current = System.currentTimeMillis() / 1000;
        // Unix seconds: now plus 3600 * 24 * 30 = 2,592,000 seconds, that is 30 days.
        trialLicense.validUntil = current + 3600 * 24 * 30;

        return trialLicense;
    }

    PCLicense() {
    }

    boolean hasValidNameAndVersion() {
        return "cp_csp".equals(name) && ("5.0".equals(version));
    }

    boolean isValid() {
        // The result rests only on name, version and content; validUntil is not read here.
        if (!hasValidNameAndVersion())
            return false;

        return content.equals("LICENSE-KEY-PLACEHOLDER");
    }

    @NonNull
    @Override
    public String toString() {
        return "PCLicense{" +
            "name='" + name + '\'' +
            ", version='" + version + '\'' +
            ", content='" + content + '\'' +
            ", validUntil=" + validUntil +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PCLicense license = (PCLicense) o;
        return validUntil == license.validUntil &&
            Objects.equals(name, license.name) &&
            Objects.equals(version, license.version) &&
            Objects.equals(content, license.content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version, content, validUntil);
    }
}
