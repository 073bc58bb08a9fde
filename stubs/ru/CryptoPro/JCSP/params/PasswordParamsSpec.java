// Stand-in for the vendor GOST provider class ru.CryptoPro.JCSP.params.PasswordParamsSpec; the algorithms are handed to BouncyCastle.
package ru.CryptoPro.JCSP.params;

import java.security.spec.AlgorithmParameterSpec;

/** Password protecting the container that the GOST key pair generator creates. */
public class PasswordParamsSpec implements AlgorithmParameterSpec {

    private final char[] password;

    public PasswordParamsSpec(char[] password) {
        this.password = password == null ? null : password.clone();
    }

    public char[] getPassword() {
        return password == null ? null : password.clone();
    }
}
