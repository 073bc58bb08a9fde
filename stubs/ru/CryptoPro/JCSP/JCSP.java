// Stand-in for the vendor GOST provider class ru.CryptoPro.JCSP.JCSP; the algorithms are handed to BouncyCastle.
package ru.CryptoPro.JCSP;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.concurrent.Callable;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The "JCSP" provider. Digest, HMAC and signature are BouncyCastle's own engines served under the
 * names the SDK asks for; the cipher, the key pair generator, the password key factory and the
 * HDIMAGE key store are the small classes of this package, built on BouncyCastle as well.
 */
public final class JCSP extends Provider {

    /** BouncyCastle, used directly and not registered with Security. */
    static final Provider BC = new BouncyCastleProvider();

    public JCSP() {
        super("JCSP", 1.0, "GOST R 34.10/34.11-2012 and GOST 28147-89 through BouncyCastle");

        putService(new JCSPService(this, "MessageDigest", "GOST3411_2012_256",
                () -> bc("MessageDigest", "GOST3411-2012-256")));
        putService(new JCSPService(this, "Mac", "HMAC_GOSTR3411_2012_256",
                () -> bc("Mac", "HMACGOST3411-2012-256")));
        putService(new JCSPService(this, "Cipher", "GOST28147/CBC/PKCS5Padding", GostCbcCipher::new));
        putService(new JCSPService(this, "Signature", "GOST3411_2012_256withGOST3410_2012_256",
                () -> bc("Signature", "GOST3411-2012-256WITHECGOST3410-2012-256")));
        putService(new JCSPService(this, "KeyPairGenerator", "GOST3410_2012_256", GostKeyPairGenerator::new));
        putService(new JCSPService(this, "SecretKeyFactory", "GOST28147", PBKDF2KeyFactory::new));
        putService(new JCSPService(this, "KeyStore", "HDIMAGE", HDImageStore::new));
    }

    private static Object bc(String type, String algorithm) throws NoSuchAlgorithmException {
        Service service = BC.getService(type, algorithm);
        if (service == null)
            throw new NoSuchAlgorithmException(type + " " + algorithm + " is not available in BouncyCastle");
        return service.newInstance(null);
    }

    private static final class JCSPService extends Service {
        private final Callable<Object> factory;

        JCSPService(Provider provider, String type, String algorithm, Callable<Object> factory) {
            super(provider, type, algorithm, JCSP.class.getName() + "$" + type, null, null);
            this.factory = factory;
        }

        /**
         * Ignores constructorParameter and always builds through the factory, so a non-null
         * argument is accepted here, unlike the JDK Provider.Service, which throws
         * InvalidParameterException for these engine types; the class name handed to super is
         * never loaded.
         */
        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            try {
                return factory.call();
            } catch (NoSuchAlgorithmException e) {
                throw e;
            } catch (Exception e) {
                throw new NoSuchAlgorithmException("Cannot create " + getType() + " " + getAlgorithm(), e);
            }
        }
    }
}
