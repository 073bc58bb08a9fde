// Stand-in for the vendor GOST provider's key pair generator (served as "GOST3410_2012_256" by ru.CryptoPro.JCSP.JCSP); the algorithms are handed to BouncyCastle.
package ru.CryptoPro.JCSP;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

import ru.CryptoPro.JCP.spec.NameAlgIdSpec;
import ru.CryptoPro.JCSP.params.PasswordParamsSpec;

/**
 * GOST R 34.10-2012 256-bit key pairs (curve tc26 256 set A) from BouncyCastle. When a container
 * name was given with {@link NameAlgIdSpec}, the private key is also written as a new HDIMAGE
 * container under that name, protected by the password given with {@link PasswordParamsSpec}
 * (an empty one if none was given).
 */
final class GostKeyPairGenerator extends KeyPairGeneratorSpi {

    private static final String CURVE = "Tc26-Gost-3410-12-256-paramSetA";

    private String containerName;
    private char[] password;
    private SecureRandom random;

    @Override
    public void initialize(int keysize, SecureRandom random) {
        if (keysize != 256)
            throw new InvalidParameterException("Only 256-bit keys are supported");
        this.random = random;
    }

    /** Each call sets one part; the container name and the password are given by separate calls. */
    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (params instanceof NameAlgIdSpec)
            containerName = ((NameAlgIdSpec) params).getName();
        else if (params instanceof PasswordParamsSpec)
            password = ((PasswordParamsSpec) params).getPassword();
        else
            throw new InvalidAlgorithmParameterException("Unsupported parameters: " + params);
        this.random = random;
    }

    @Override
    public KeyPair generateKeyPair() {
        try {
            // The curve is fixed and generation runs on BouncyCastle, so the keys returned are
            // BouncyCastle key objects rather than the vendor provider's own key classes.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012", JCSP.BC);
            generator.initialize(new ECGenParameterSpec(CURVE), random != null ? random : new SecureRandom());
            KeyPair keyPair = generator.generateKeyPair();
            if (containerName != null) {
                String alias = containerName.substring(containerName.lastIndexOf('\\') + 1);
                HDImageStore.createContainer(alias, keyPair.getPrivate(), password != null ? password : new char[0]);
            }
            return keyPair;
        } catch (GeneralSecurityException | IOException e) {
            throw new ProviderException("Cannot generate GOST key pair", e);
        }
    }
}
