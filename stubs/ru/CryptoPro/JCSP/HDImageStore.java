// Stand-in for the vendor GOST provider's key store (served as KeyStore "HDIMAGE" by ru.CryptoPro.JCSP.JCSP); the algorithms are handed to BouncyCastle.
package ru.CryptoPro.JCSP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.PBEParametersGenerator;

import ru.CryptoPro.JCP.KeyStore.JCPPrivateKeyEntry;

/**
 * Key containers kept as files under &lt;dataDir&gt;/cprocsp/keys/&lt;user&gt;/&lt;container&gt;/ (see
 * {@link CSPConfig#init}). A container directory holds:
 * <ul>
 * <li>name.key: the alias, UTF-8, never encrypted, by which containers are found;</li>
 * <li>primary.key: the PKCS#8 private key, encrypted with GOST 28147-89 (CBC) under a key derived
 * from the entry password (PBKDF2, HMAC GOST R 34.11-2012), with an HMAC that rejects a wrong
 * password;</li>
 * <li>certificate.cer: the certificates stored with the key (DER), readable without the password.</li>
 * </ul>
 * Every change is written at once, so load and store take no stream. The SDK may encode the .key
 * files other than name.key at rest (GostCryptoHelper.cryptContainer); they must be decoded before
 * the private key is read or replaced.
 */
final class HDImageStore extends KeyStoreSpi {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String NAME_FILE = "name.key";
    private static final String KEY_FILE = "primary.key";
    private static final String CERT_FILE = "certificate.cer";
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 8;
    private static final int MAC_LENGTH = 32;
    private static final int ITERATIONS = 2000;
    private static final SecureRandom RANDOM = new SecureRandom();

    // ---- containers on disk ----

    private static File userDir() throws IOException {
        File keysDir = CSPConfig.keysDir;
        if (keysDir == null)
            throw new IOException("CSPConfig.init has not been called");
        String user = System.getProperty("user.name");
        return new File(keysDir, user == null || user.isEmpty() ? "default" : user);
    }

    /** Container directories by alias, in directory order. */
    private static List<File> containers(List<String> aliases) throws IOException {
        List<File> result = new ArrayList<>();
        File[] dirs = userDir().listFiles();
        if (dirs == null)
            return result;
        for (File dir : dirs) {
            File nameFile = new File(dir, NAME_FILE);
            if (!nameFile.isFile())
                continue;
            result.add(dir);
            aliases.add(new String(readFile(nameFile), UTF_8));
        }
        return result;
    }

    private static File findContainer(String alias) throws IOException {
        List<String> aliases = new ArrayList<>();
        List<File> dirs = containers(aliases);
        int index = aliases.indexOf(alias);
        return index < 0 ? null : dirs.get(index);
    }

    /** Writes a new container for alias holding the private key under the password. */
    static File createContainer(String alias, PrivateKey key, char[] password) throws IOException, GeneralSecurityException {
        if (findContainer(alias) != null)
            throw new IOException("Container " + alias + " already exists");
        File userDir = userDir();
        if (!userDir.isDirectory() && !userDir.mkdirs())
            throw new IOException("Cannot create " + userDir);
        File dir;
        do {
            dir = new File(userDir, String.format("%08x", RANDOM.nextInt()));
        } while (!dir.mkdir());
        writeFile(new File(dir, NAME_FILE), alias.getBytes(UTF_8));
        writeFile(new File(dir, KEY_FILE), protect(key.getEncoded(), password));
        return dir;
    }

    private static byte[] readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    // ---- password protection of primary.key: salt | iv | ciphertext | hmac ----

    private static byte[][] deriveKeys(char[] password, byte[] salt) {
        byte[] keys = PBKDF2KeyFactory.derive(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password), salt, ITERATIONS, 64);
        return new byte[][]{Arrays.copyOfRange(keys, 0, 32), Arrays.copyOfRange(keys, 32, 64)};
    }

    private static byte[] mac(byte[] macKey, byte[] data, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HMACGOST3411-2012-256", JCSP.BC);
        mac.init(new SecretKeySpec(macKey, "HMACGOST3411-2012-256"));
        mac.update(data, 0, length);
        return mac.doFinal();
    }

    /**
     * This salt, IV, ciphertext and HMAC layout is the stub's own. The vendor's HDIMAGE containers
     * also keep header and mask files, so containers written here are not laid out like the
     * vendor's.
     */
    private static byte[] protect(byte[] plain, char[] password) throws GeneralSecurityException {
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        byte[][] keys = deriveKeys(password, salt);
        Cipher cipher = Cipher.getInstance("GOST28147/CBC/PKCS5Padding", JCSP.BC);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys[0], "GOST28147"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain);

        byte[] result = new byte[SALT_LENGTH + IV_LENGTH + encrypted.length + MAC_LENGTH];
        System.arraycopy(salt, 0, result, 0, SALT_LENGTH);
        System.arraycopy(iv, 0, result, SALT_LENGTH, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, SALT_LENGTH + IV_LENGTH, encrypted.length);
        int macOffset = result.length - MAC_LENGTH;
        System.arraycopy(mac(keys[1], result, macOffset), 0, result, macOffset, MAC_LENGTH);
        return result;
    }

    private static byte[] unprotect(byte[] data, char[] password) throws GeneralSecurityException {
        if (data.length < SALT_LENGTH + IV_LENGTH + IV_LENGTH + MAC_LENGTH)
            throw new UnrecoverableKeyException("Key file is too short");
        byte[][] keys = deriveKeys(password, Arrays.copyOfRange(data, 0, SALT_LENGTH));
        int macOffset = data.length - MAC_LENGTH;
        if (!MessageDigest.isEqual(mac(keys[1], data, macOffset), Arrays.copyOfRange(data, macOffset, data.length)))
            throw new UnrecoverableKeyException("Wrong password or damaged key file");
        Cipher cipher = Cipher.getInstance("GOST28147/CBC/PKCS5Padding", JCSP.BC);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys[0], "GOST28147"),
                new IvParameterSpec(data, SALT_LENGTH, IV_LENGTH));
        return cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, macOffset - SALT_LENGTH - IV_LENGTH);
    }

    // ---- KeyStoreSpi ----

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            File dir = findContainer(alias);
            if (dir == null || !new File(dir, KEY_FILE).isFile())
                return null;
            byte[] encoded = unprotect(readFile(new File(dir, KEY_FILE)), password != null ? password : new char[0]);
            // The key is rebuilt with BouncyCastle's ECGOST3410-2012 key factory, so the private
            // key returned is a BouncyCastle object, not the vendor provider's key class.
            return KeyFactory.getInstance("ECGOST3410-2012", JCSP.BC).generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException e) {
            throw e;
        } catch (IOException | GeneralSecurityException e) {
            UnrecoverableKeyException error = new UnrecoverableKeyException("Cannot read key " + alias + ": " + e);
            error.initCause(e);
            throw error;
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        try {
            File dir = findContainer(alias);
            if (dir == null || !new File(dir, CERT_FILE).isFile())
                return null;
            Collection<? extends Certificate> chain = CertificateFactory.getInstance("X.509", JCSP.BC)
                    .generateCertificates(new ByteArrayInputStream(readFile(new File(dir, CERT_FILE))));
            return chain.isEmpty() ? null : chain.toArray(new Certificate[0]);
        } catch (IOException | CertificateException e) {
            throw new ProviderException("Cannot read certificates of " + alias, e);
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        Certificate[] chain = engineGetCertificateChain(alias);
        return chain == null ? null : chain[0];
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        try {
            File dir = findContainer(alias);
            return dir == null ? null : new Date(new File(dir, NAME_FILE).lastModified());
        } catch (IOException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Stores the private key with its certificates. With a password, the key is (re)written under
     * it, creating the container if needed. Without one, the container must exist (made by the key
     * pair generator) and keeps its own protected key; only the certificates are written.
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        if (!(key instanceof PrivateKey))
            throw new KeyStoreException("Only private keys can be stored");
        try {
            File dir = findContainer(alias);
            if (dir == null) {
                if (password == null)
                    throw new KeyStoreException("No container " + alias + " and no password for a new one");
                dir = createContainer(alias, (PrivateKey) key, password);
            } else if (password != null) {
                writeFile(new File(dir, KEY_FILE), protect(key.getEncoded(), password));
            }
            if (chain != null && chain.length > 0) {
                ByteArrayOutputStream certificates = new ByteArrayOutputStream();
                for (Certificate certificate : chain)
                    certificates.write(certificate.getEncoded());
                writeFile(new File(dir, CERT_FILE), certificates.toByteArray());
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new KeyStoreException("Cannot store key " + alias, e);
        }
    }

    /**
     * Importing an already protected key always fails in this stub, so KeyStore.setKeyEntry with a
     * byte array never succeeds here.
     */
    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Protected keys cannot be imported");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("Certificate entries are not supported");
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        try {
            File dir = findContainer(alias);
            if (dir == null)
                return;
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.delete())
                        throw new KeyStoreException("Cannot delete " + file);
                }
            }
            if (!dir.delete())
                throw new KeyStoreException("Cannot delete " + dir);
        } catch (IOException e) {
            throw new KeyStoreException("Cannot delete " + alias, e);
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        List<String> aliases = new ArrayList<>();
        try {
            containers(aliases);
        } catch (IOException e) {
            throw new ProviderException(e);
        }
        return Collections.enumeration(aliases);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        try {
            return findContainer(alias) != null;
        } catch (IOException e) {
            throw new ProviderException(e);
        }
    }

    @Override
    public int engineSize() {
        return Collections.list(engineAliases()).size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        try {
            File dir = findContainer(alias);
            return dir != null && new File(dir, KEY_FILE).isFile();
        } catch (IOException e) {
            throw new ProviderException(e);
        }
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (String alias : Collections.list(engineAliases())) {
            if (cert.equals(engineGetCertificate(alias)))
                return alias;
        }
        return null;
    }

    /** Returns a {@link JCPPrivateKeyEntry}, or null when there is no such container. */
    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        if (!(protParam instanceof KeyStore.PasswordProtection))
            return super.engineGetEntry(alias, protParam);
        Key key = engineGetKey(alias, ((KeyStore.PasswordProtection) protParam).getPassword());
        if (!(key instanceof PrivateKey))
            return null;
        return new JCPPrivateKeyEntry((PrivateKey) key, engineGetCertificateChain(alias));
    }

    @Override
    public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam)
            throws KeyStoreException {
        if (!(entry instanceof JCPPrivateKeyEntry)) {
            super.engineSetEntry(alias, entry, protParam);
            return;
        }
        char[] password = protParam instanceof KeyStore.PasswordProtection
                ? ((KeyStore.PasswordProtection) protParam).getPassword() : null;
        JCPPrivateKeyEntry keyEntry = (JCPPrivateKeyEntry) entry;
        engineSetKeyEntry(alias, keyEntry.getPrivateKey(), password, keyEntry.getCertificateChain());
    }

    /** Nothing to write: every change is already on disk. */
    @Override
    public void engineStore(OutputStream stream, char[] password) {
    }

    /** Only checks that the key directory is known; containers are read when asked for. */
    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        // Only KeyStore.load with a null stream works in this stub. The JCA contract lets load
        // read a stream, but any stream is rejected here with IOException. A missing
        // CSPConfig.init call surfaces from userDir as IOException as well.
        if (stream != null)
            throw new IOException("HDIMAGE reads its containers from the key directory, not from a stream");
        userDir();
    }
}
