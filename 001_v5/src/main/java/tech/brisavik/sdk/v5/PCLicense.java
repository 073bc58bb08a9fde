/*
 * Holds one license record: a name, a version, content and an expiry in epoch seconds, plus raw
 * key and signature bytes. createDefault fills a record valid for thirty days from now and leaves
 * both byte arrays null. Equality, hashing and toString use only the four descriptive fields.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;

import java.util.Objects;

public final class PCLicense {
    String name;
    String version;
    String content;
    long validUntil;
    byte[] keyBytes;
    byte[] signatureBytes;

    PCLicense() {
    }

    static PCLicense createDefault() {
        PCLicense result = new PCLicense();
        result.name = "cp_csp";
        result.version = "5.0";
        result.content = "XXXXX-XXXXX-XXXXX-XXXXX-XXXXX";
        // Epoch seconds plus 30*24*60*60 = 2,592,000 seconds; the product fits in an int before it
        // is widened to long.
        result.validUntil = System.currentTimeMillis() / 1000L + 30 * 24 * 60 * 60;
        return result;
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
        PCLicense that = (PCLicense) o;
        return validUntil == that.validUntil &&
                Objects.equals(name, that.name) &&
                Objects.equals(version, that.version) &&
                Objects.equals(content, that.content);

    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version, content, validUntil);
    }
}
