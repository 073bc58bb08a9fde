// Stand-in for the vendor GOST provider class ru.CryptoPro.JCPRequest.KeyUsage; the algorithms are handed to BouncyCastle.
package ru.CryptoPro.JCPRequest;

/** Extended key usage identifiers, as the arcs of their object identifiers. */
public final class KeyUsage {

    /** id-kp-clientAuth, 1.3.6.1.5.5.7.3.2 */
    public static final int[] INTS_PKIX_CLIENT_AUTH = {1, 3, 6, 1, 5, 5, 7, 3, 2};

    private KeyUsage() {
    }
}
