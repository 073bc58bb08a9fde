// Stand-in for the vendor GOST provider class ru.CryptoPro.JCP.spec.NameAlgIdSpec; the algorithms are handed to BouncyCastle.
package ru.CryptoPro.JCP.spec;

import java.security.spec.AlgorithmParameterSpec;

/** Name of the container that the GOST key pair generator creates. */
public class NameAlgIdSpec implements AlgorithmParameterSpec {

    private final String name;

    public NameAlgIdSpec(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
