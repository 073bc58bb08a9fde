// Stand-in for the vendor GOST provider class ru.CryptoPro.JCP.tools.AlgorithmTools; the algorithms are handed to BouncyCastle.
package ru.CryptoPro.JCP.tools;

import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;

public final class AlgorithmTools {

    private AlgorithmTools() {
    }

    /** Name of the "JCSP" signature algorithm that fits the key. Only 256-bit GOST R 34.10-2012 keys have one. */
    public static String getSignatureAlgorithmByPrivateKey(PrivateKey key) {
        if (key instanceof ECPrivateKey && key.getAlgorithm().contains("GOST3410-2012")
                && ((ECPrivateKey) key).getParams() != null
                && ((ECPrivateKey) key).getParams().getCurve().getField().getFieldSize() == 256)
            return "GOST3411_2012_256withGOST3410_2012_256";
        throw new IllegalArgumentException("No GOST signature algorithm for a " +
                (key == null ? null : key.getAlgorithm()) + " key");
    }
}
