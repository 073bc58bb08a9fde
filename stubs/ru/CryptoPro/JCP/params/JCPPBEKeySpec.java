// Stand-in for the vendor GOST provider class ru.CryptoPro.JCP.params.JCPPBEKeySpec; the algorithms are handed to BouncyCastle.
package ru.CryptoPro.JCP.params;

import java.security.spec.KeySpec;

/** Input of the "GOST28147" secret key factory: password bytes, salt, iteration count and derivation algorithm id. */
public class JCPPBEKeySpec implements KeySpec {

    private final byte[] password;
    private final byte[] salt;
    private final int iterationCount;
    private final int algorithm;

    public JCPPBEKeySpec(byte[] password, byte[] salt, int iterationCount, int algorithm) {
        this.password = password.clone();
        this.salt = salt.clone();
        this.iterationCount = iterationCount;
        this.algorithm = algorithm;
    }

    public byte[] getPassword() {
        return password.clone();
    }

    public byte[] getSalt() {
        return salt.clone();
    }

    public int getIterationCount() {
        return iterationCount;
    }

    public int getAlgorithm() {
        return algorithm;
    }
}
