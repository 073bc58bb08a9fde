// Stand-in for the vendor GOST provider class ru.CryptoPro.JCP.KeyStore.JCPPrivateKeyEntry; the algorithms are handed to BouncyCastle.
package ru.CryptoPro.JCP.KeyStore;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/** A HDIMAGE container entry: the private key and the certificates kept with it (may be null). */
public class JCPPrivateKeyEntry implements KeyStore.Entry {

    private final PrivateKey privateKey;
    private final Certificate[] chain;

    public JCPPrivateKeyEntry(PrivateKey privateKey, Certificate[] chain) {
        this.privateKey = privateKey;
        this.chain = chain == null ? null : chain.clone();
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public Certificate[] getCertificateChain() {
        return chain == null ? null : chain.clone();
    }
}
