// Stands in for the device's AndroidKeyStore JCA provider under Robolectric, which has none:
// software keys generated with the JDK and kept in memory under their alias. Used only by the
// test/run host; the SDK's Cipher and Signature calls then use the JDK implementations.
package keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

public final class SoftAndroidKeyStore {

    public static final String NAME = "AndroidKeyStore";

    /** Entries by alias, shared by every KeyStore instance of the provider. */
    private static final Map<String, Item> ENTRIES = new ConcurrentHashMap<>();

    private record Item(KeyStore.Entry entry, Date created) {
        Item(KeyStore.Entry entry) {
            this(entry, new Date());
        }
    }

    private SoftAndroidKeyStore() {}

    /** Inserts the provider at position 1; a copy from another class loader is replaced. */
    public static synchronized void install() {
        Provider current = Security.getProvider(NAME);
        if (current instanceof SoftProvider) {
            return;
        }
        if (current != null) {
            Security.removeProvider(NAME);
        }
        Security.insertProviderAt(new SoftProvider(), 1);
    }

    /** Forgets every stored key. */
    public static void clear() {
        // ENTRIES is static and held only in memory, so keys last only while the class is loaded
        // and are lost on clear(). AndroidKeyStore on a device keeps its keys across process
        // restarts.
        ENTRIES.clear();
    }

    @SuppressWarnings("serial")
    private static final class SoftProvider extends Provider {
        SoftProvider() {
            super(NAME, "1.0", "In-memory software stand-in for AndroidKeyStore");
            add("KeyStore", NAME, Store::new);
            add("KeyGenerator", "AES", AesGenerator::new);
            add("KeyPairGenerator", "RSA", () -> new PairGenerator("RSA"));
            add("KeyPairGenerator", "EC", () -> new PairGenerator("EC"));
        }

        private void add(String type, String algorithm, Supplier<Object> spi) {
            putService(new Service(this, type, algorithm, SoftProvider.class.getName(), null, null) {
                @Override
                public Object newInstance(Object constructorParameter) {
                    return spi.get();
                }
            });
        }
    }

    /** The first other provider offering the service, so generation never recurses into this one. */
    private static Provider software(String type, String algorithm) throws NoSuchAlgorithmException {
        for (Provider p : Security.getProviders()) {
            if (!NAME.equals(p.getName()) && p.getService(type, algorithm) != null) {
                return p;
            }
        }
        throw new NoSuchAlgorithmException(type + "." + algorithm + " not available");
    }

    private static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = engineGetEntry(alias, null);
            if (entry instanceof KeyStore.SecretKeyEntry e) {
                return e.getSecretKey();
            }
            return entry instanceof KeyStore.PrivateKeyEntry e ? e.getPrivateKey() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return engineGetEntry(alias, null) instanceof KeyStore.PrivateKeyEntry e ? e.getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Item item = ENTRIES.get(alias);
            return item == null ? null : item.created();
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            Item item = ENTRIES.get(alias);
            return item == null ? null : item.entry();
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam) throws KeyStoreException {
            // The protection parameter is ignored and the key object is kept as given.
            // AndroidKeyStore instead imports the key material and applies the KeyProtection it is
            // passed.
            if (!(entry instanceof KeyStore.PrivateKeyEntry) && !(entry instanceof KeyStore.SecretKeyEntry)) {
                throw new KeyStoreException("Unsupported entry type: " + entry);
            }
            ENTRIES.put(alias, new Item(entry));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (key instanceof PrivateKey k) {
                ENTRIES.put(alias, new Item(new KeyStore.PrivateKeyEntry(k, chain)));
            } else if (key instanceof SecretKey k) {
                ENTRIES.put(alias, new Item(new KeyStore.SecretKeyEntry(k)));
            } else {
                throw new KeyStoreException("Unsupported key: " + key);
            }
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException { throw new KeyStoreException("Encoded keys are not supported"); }
        /**
         * AndroidKeyStore accepts trusted certificate entries and then reports them through
         * engineIsCertificateEntry. This stub refuses them, so it never has one.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException { throw new KeyStoreException("Trusted certificate entries are not supported"); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(ENTRIES.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return ENTRIES.keySet().stream().filter(alias -> cert.equals(engineGetCertificate(alias))).findFirst().orElse(null);
        }

        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException("Can only be loaded with null"); }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("InputStream not supported");
            }
        }
    }

    /** KeyGenerator "AES": takes a KeyGenParameterSpec and stores the key under its alias. */
    private static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec parameter"); }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec parameter"); }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Unsupported params: " + params + ", expected KeyGenParameterSpec");
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                // The key is a plain JDK AES key, whose getEncoded gives its bytes, and the spec's
                // purposes, block modes, paddings and user-authentication settings are not
                // enforced. AndroidKeyStore keys give null from getEncoded and refuse any use
                // outside those settings.
                KeyGenerator generator = KeyGenerator.getInstance("AES", software("KeyGenerator", "AES"));
                generator.init(spec.getKeySize() == -1 ? 128 : spec.getKeySize(), random);
                SecretKey key = generator.generateKey();
                ENTRIES.put(spec.getKeystoreAlias(), new Item(new KeyStore.SecretKeyEntry(key)));
                return key;
            } catch (GeneralSecurityException e) {
                throw new ProviderException("Cannot generate AES key", e);
            }
        }
    }

    /**
     * KeyPairGenerator "RSA"/"EC": takes a KeyGenParameterSpec (or the older KeyPairGeneratorSpec)
     * and stores the private key with a self-signed certificate of the public key under its alias.
     */
    private static final class PairGenerator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private AlgorithmParameterSpec spec;
        private SecureRandom random;

        PairGenerator(String algorithm) { this.algorithm = algorithm; }

        @Override public void initialize(int keysize, SecureRandom random) { throw new IllegalArgumentException(algorithm + " KeyPairGenerator cannot be initialized without a KeyGenParameterSpec"); }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec) && !(params instanceof KeyPairGeneratorSpec)) {
                throw new InvalidAlgorithmParameterException("Unsupported params: " + params + ", expected KeyGenParameterSpec");
            }
            this.spec = params;
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            String alias, signature = "EC".equals(algorithm) ? "SHA256withECDSA" : "SHA256withRSA";
            int keySize;
            AlgorithmParameterSpec params;
            X500Principal subject;
            BigInteger serial;
            Date notBefore, notAfter;
            if (spec instanceof KeyGenParameterSpec s) {
                alias = s.getKeystoreAlias();
                keySize = s.getKeySize();
                params = s.getAlgorithmParameterSpec();
                subject = s.getCertificateSubject();
                serial = s.getCertificateSerialNumber();
                notBefore = s.getCertificateNotBefore();
                notAfter = s.getCertificateNotAfter();
            } else {
                KeyPairGeneratorSpec s = (KeyPairGeneratorSpec) spec;
                alias = s.getKeystoreAlias();
                keySize = s.getKeySize();
                params = s.getAlgorithmParameterSpec();
                subject = s.getSubjectDN();
                serial = s.getSerialNumber();
                notBefore = s.getStartDate();
                notAfter = s.getEndDate();
            }
            try {
                // As with the AES keys, the private key is exportable software key material, and
                // the spec's purposes and digests are not enforced, unlike in AndroidKeyStore.
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, software("KeyPairGenerator", algorithm));
                // Android knows OpenSSL curve names such as "prime256v1" that the JDK does not; pass the OID.
                if (params instanceof ECGenParameterSpec ec) {
                    ASN1ObjectIdentifier oid = ECNamedCurveTable.getOID(ec.getName());
                    if (oid != null) {
                        params = new ECGenParameterSpec(oid.getId());
                    }
                }
                if (params != null) {
                    generator.initialize(params, random);
                } else {
                    generator.initialize(keySize != -1 ? keySize : "EC".equals(algorithm) ? 256 : 2048, random);
                }
                KeyPair pair = generator.generateKeyPair();
                Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(subject, serial, notBefore, notAfter, subject, pair.getPublic())
                                .build(new JcaContentSignerBuilder(signature).build(pair.getPrivate())));
                ENTRIES.put(alias, new Item(new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {certificate})));
                return pair;
            } catch (GeneralSecurityException | OperatorCreationException e) {
                throw new ProviderException("Cannot generate " + algorithm + " key pair", e);
            }
        }
    }
}
