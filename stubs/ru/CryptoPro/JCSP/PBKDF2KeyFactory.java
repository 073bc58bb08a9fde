// Stand-in for the vendor GOST provider's password key factory (served as SecretKeyFactory "GOST28147" by ru.CryptoPro.JCSP.JCSP); the algorithms are handed to BouncyCastle.
package ru.CryptoPro.JCSP;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

import ru.CryptoPro.JCP.params.JCPPBEKeySpec;

/**
 * Turns a {@link JCPPBEKeySpec} into a 256-bit GOST 28147-89 key with PBKDF2 over
 * HMAC GOST R 34.11-2012 (256), the derivation that GostCryptoHelper.PBKDF2 asks for.
 */
final class PBKDF2KeyFactory extends SecretKeyFactorySpi {

    /** The derivation algorithm id GostCryptoHelper.PBKDF2 passes; the only one this factory implements. */
    static final int PBKDF2_GOST3411_2012_256 = 32827;

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof JCPPBEKeySpec))
            throw new InvalidKeySpecException("JCPPBEKeySpec expected");
        JCPPBEKeySpec spec = (JCPPBEKeySpec) keySpec;
        if (spec.getAlgorithm() != PBKDF2_GOST3411_2012_256)
            throw new InvalidKeySpecException("Unsupported derivation algorithm " + spec.getAlgorithm());
        if (spec.getIterationCount() <= 0)
            throw new InvalidKeySpecException("Iteration count must be positive");
        return new SecretKeySpec(derive(spec.getPassword(), spec.getSalt(), spec.getIterationCount(), 32), "GOST28147");
    }

    static byte[] derive(byte[] password, byte[] salt, int iterations, int length) {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new GOST3411_2012_256Digest());
        generator.init(password, salt, iterations);
        return ((KeyParameter) generator.generateDerivedParameters(length * 8)).getKey();
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
        throw new InvalidKeySpecException("Derived keys cannot be turned back into a key spec");
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        throw new InvalidKeyException("Key translation is not supported");
    }
}
