/*
 * Wraps the CryptoPro JCSP provider to give the SDK GOST hashing, HMAC, GOST 28147 CBC encryption,
 * password-based key derivation, key pair generation, signing and license handling. The
 * constructor initialises the CSP, registers the provider and records the latest license expiry.
 * Every public operation first checks `initCode`, then calls JCA classes with the "JCSP" provider,
 * and reports failures through a `PCError` code instead of throwing. Key containers live in the
 * HDIMAGE store, and their files on disk are kept encoded between uses. `generateKeyPair`,
 * `generateSignature` and `changeProtection` therefore wrap their keystore work in
 * `cryptContainer` calls while holding the shared `keyLock`.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ru.CryptoPro.JCP.KeyStore.JCPPrivateKeyEntry;
import ru.CryptoPro.JCP.params.JCPPBEKeySpec;
import ru.CryptoPro.JCP.params.JCPProtectionParameter;
import ru.CryptoPro.JCP.spec.NameAlgIdSpec;
import ru.CryptoPro.JCP.tools.AlgorithmTools;
import ru.CryptoPro.JCPRequest.KeyUsage;
import ru.CryptoPro.JCPRequest.ca20.request.CA20GostCertificateRequest;
import ru.CryptoPro.JCSP.CSPConfig;
import ru.CryptoPro.JCSP.JCSP;
import ru.CryptoPro.JCSP.KeyStore.KeyStoreConfig;
import ru.CryptoPro.JCSP.params.PasswordParamsSpec;
import ru.cprocsp.ACSP.tools.license.ACSPLicense;

import tech.brisavik.sdk.v5.utils.PCError;

/**
 * A class to process all crypto stuff with Crypto Pro JCSP
 */
public class GostCryptoHelper extends CryptoHelper {

    /**
     * Static fair semaphore with one permit, shared by all instances. It serialises each window in
     * which a container's files are decoded on disk, so two callers cannot decode and re-encode
     * the same files at the same time.
     */
    static Semaphore keyLock = new Semaphore(1, true);
    /**
     * Zero means the CSP is ready. It is -1 on devices below API 24, and otherwise whatever
     * `CSPConfig.init` returned. Every operation that uses the provider refuses with error 40
     * unless it is zero.
     */
    private final int initCode;
    /**
     * Expiry of the best known license in seconds since the epoch, because `hasValidLicense`
     * compares it with `currentTimeMillis() / 1000`. It is zero when there is no license, or after
     * a failed install.
     */
    private long licenseExpiry = 0;

    /**
     * Lazily created singleton. The constructor is package-visible, so other code in the package
     * can still build separate instances that share `keyLock`.
     */
    private static GostCryptoHelper instance;

    /**
     * Creates the instance on the first call. The check and the assignment are not synchronised,
     * so the first call should happen from one thread.
     */
    public static GostCryptoHelper getInstance() {
        if (instance == null)
            instance = new GostCryptoHelper();
        return instance;
    }

    /**
     * Runs CSP initialisation once per instance and seeds `licenseExpiry` from the stored
     * licenses.
     */
    GostCryptoHelper() {
        super();

        int sdkVersion = Build.VERSION.SDK_INT;
        // On devices below API 24 the constructor stops early. The provider is never registered
        // and `licenseExpiry` stays 0, so `hasValidLicense` is false and every operation fails
        // with error 40.
        if (sdkVersion < Build.VERSION_CODES.N) {
            Logger.logError("GostCryptoHelper", "Cannot use Gost provider on old devices");
            this.initCode = -1;
            return;
        }
        // `CSPConfig.init` needs the SDK context, so `PCSDK` must already hold a context before
        // the first `getInstance` call.
        this.initCode = CSPConfig.init(PCSDK.getContext());
        Logger.logInfo("GostCryptoHelper", "SCP initialized with result: " + initCode);

        // The provider is registered only if no "JCSP" provider is present, which keeps repeated
        // construction from adding duplicates.
        if (Security.getProvider("JCSP") == null)
            Security.addProvider(new JCSP());

        // Keeps the largest `validUntil` among licenses whose name and version pass the check.
        // Expired licenses are not filtered out here; `hasValidLicense` applies the time test
        // later.
        List<PCLicense> licenses = PCSDK.getInstance().storageManager.readLicenses();
        for (PCLicense license : licenses) {
            if (license.hasValidNameAndVersion() && licenseExpiry < license.validUntil) {
                this.licenseExpiry = license.validUntil;
                Logger.logDebug("GostCryptoHelper", "Found license which is valid until: " + this.licenseExpiry);
            }
        }
    }

    /**
     * Hashes a whole array in one call with GOST R 34.11-2012 (256-bit). Errors map to 41 for a
     * missing provider, 42 for an unknown algorithm and 50 for anything else.
     */
    @NonNull
    @Override
    public CryptographyOperationResult generateHash(byte[] data) {
        final CryptographyOperationResult result = new CryptographyOperationResult();
        if (initCode != 0) {
            result.error = new PCError(40,
                    new IllegalStateException("error code " + initCode));
            return result;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("GOST3411_2012_256", "JCSP");
            digest.reset();
            byte[] hash = digest.digest(data);
            result.result = hash;
        } catch (NoSuchProviderException e) {
            result.error = new PCError(41, e);
        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("GostCryptoHelper", "Cannot calculate digest with GOST 43.11 algorithm", e);
            result.error = new PCError(50, e);
        }

        return result;
    }

    /**
     * Streaming form of `generateHash`: blocks from the provider are fed to one digest, so the
     * result equals hashing their concatenation. An empty provider yields the hash of zero bytes.
     */
    @NonNull
    public CryptographyOperationResult generateHash(@NonNull PCDataProvider dataProvider) {
        final CryptographyOperationResult result = new CryptographyOperationResult();
        if (initCode != 0) {
            result.error = new PCError(40,
                    new IllegalStateException("error code " + initCode));
            return result;
        }
        try {
            MessageDigest digest;

            digest = MessageDigest.getInstance("GOST3411_2012_256", "JCSP");
            digest.reset();
            // Every block is read while hasMoreData is true; null and empty blocks are skipped.
            while (dataProvider.hasMoreData()) {
                byte[] data = dataProvider.getNextDataBlock();
                if (data != null && data.length > 0) {
                    digest.update(data);
                }
            }
            byte[] hash = digest.digest();
            result.result = hash;
        } catch (NoSuchProviderException e) {
            result.error = new PCError(41, e);
        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("GostCryptoHelper", "Cannot calculate digest with GOST 43.11 algorithm", e);
            result.error = new PCError(50, e);
        }

        return result;
    }

    /**
     * Builds a GOST HMAC from raw key bytes wrapped as a GOST28147 key. Provider and key
     * exceptions propagate to the caller instead of becoming a `PCError`.
     */
    @Override
    Mac createMac(byte[] hmacKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
        SecretKeySpec keySpec = new SecretKeySpec(hmacKey, "GOST28147");
        Mac mac = Mac.getInstance("HMAC_GOSTR3411_2012_256", "JCSP");
        mac.init(keySpec);

        return mac;
    }

    /**
     * Counterpart of `encryptWithKey`. It decrypts `keyData` with GOST 28147 CBC, recomputes the
     * HMAC over the recovered plaintext with the same key, and returns the plaintext only when
     * that HMAC equals `originalHMAC`.
     */
    @Override
    CryptographyOperationResult decryptWithKey(SecretKey key, byte[] keyData, byte[] iv, byte[] originalHMAC) {
        final CryptographyOperationResult result = new CryptographyOperationResult();
        if (initCode != 0) {
            result.error = new PCError(40,
                    new IllegalStateException("error code " + initCode));
            return result;
        }
        try {
            // The HMAC and IV are checked before any cipher work, so missing inputs give error 51
            // rather than a provider exception.
            if (originalHMAC == null || originalHMAC.length == 0) {
                Logger.logError("GostCryptoHelper", "No hmac value passed to be checked");
                result.error = new PCError(51,
                        new IllegalArgumentException("HMAC for key decryption is null"));
                return result;
            }

            if (iv == null || iv.length == 0) {
                Logger.logError("GostCryptoHelper", "IV must be set");
                result.error = new PCError(51,
                        new IllegalArgumentException("IV for key decryption is null"));
                return result;
            }

            // Padding is PKCS5 in CBC mode, so `keyData` must be the exact output of
            // `encryptWithKey` with the same key and IV.
            final Cipher cipher = Cipher.getInstance("GOST28147/CBC/PKCS5Padding", "JCSP");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] decryptedData = cipher.doFinal(keyData);

            if (decryptedData == null) {
                Logger.logError("GostCryptoHelper", "Decrypted key is null");
                result.error = new PCError(47,
                        new IllegalStateException("Decrypted key is null"));
                return result;
            }

            // The MAC is taken over the decrypted bytes, matching `encryptWithKey`, which MACs the
            // plaintext before encrypting it.
            Mac mac = Mac.getInstance("HMAC_GOSTR3411_2012_256", "JCSP");
            mac.init(key);
            byte[] hmac = mac.doFinal(decryptedData);

            if (hmac == null) {
                Logger.logError("GostCryptoHelper", "Calculated hmac is null");
                result.error = new PCError(47,
                        new IllegalStateException("Calculated HMAC of decrypted key is null"));
                return result;
            }
            if (Logger.errorEnabled) {
                Logger.logVerbose("GostCryptoHelper", "Original HMAC: " + ByteConverter.byteToHex(originalHMAC));
                Logger.logVerbose("GostCryptoHelper", "Calculated HMAC: " + ByteConverter.byteToHex(hmac));
            }
            // A mismatch returns error 5, the same code as the `IllegalArgumentException` path
            // below. Callers therefore cannot tell a wrong password from altered data.
            if (!Arrays.equals(originalHMAC, hmac)) {
                Logger.logError("GostCryptoHelper", "HMACs do not match");
                result.error = new PCError(5);
                return result;
            }

            result.result = decryptedData;
        } catch (NoSuchProviderException e) {
            result.error = new PCError(41, e);
        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
        } catch (IllegalArgumentException e) {
            // A wrong key can make padding removal fail. The exceptions that the JCSP cipher turns
            // into `IllegalArgumentException` are reported as error 5.
            Logger.logErrorWithThrowable("GostCryptoHelper", "Failed to decrypt key, probably password is wrong", e);
            result.error = new PCError(5);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("GostCryptoHelper", "Failed to decrypt key", e);
            result.error = new PCError(47, e);
        }

        return result;
    }

    /**
     * Encrypts `keyData` with GOST 28147 CBC and returns the ciphertext. It also writes the HMAC
     * of the plaintext into the caller-supplied `hmac` array, which works as an output parameter.
     */
    @Override
    CryptographyOperationResult encryptWithKey(SecretKey key, byte[] keyData, byte[] iv, byte[] hmac) {
        final CryptographyOperationResult result = new CryptographyOperationResult();
        if (initCode != 0) {
            result.error = new PCError(40,
                    new IllegalStateException("error code " + initCode));
            return result;
        }
        try {
            // The output buffer must be exactly 32 bytes, the size of a 256-bit GOST HMAC. For
            // example, a 16-byte or null buffer returns error 51 before anything is encrypted.
            if (hmac == null || hmac.length != 32) {
                Logger.logError("GostCryptoHelper", "No array passed for hmac value to be saved");
                result.error = new PCError(51,
                        new IllegalArgumentException("HMAC buffer's length for key encryption is not 32 bytes"));
                return result;
            }

            if (iv == null || iv.length == 0) {
                Logger.logError("GostCryptoHelper", "IV must be set");
                result.error = new PCError(51,
                        new IllegalArgumentException("IV for key encryption is null"));
                return result;
            }

            final Cipher cipher = Cipher.getInstance("GOST28147/CBC/PKCS5Padding", "JCSP");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encryptedKey = cipher.doFinal(keyData);

            if (encryptedKey == null) {
                Logger.logError("GostCryptoHelper", "Encrypted key is null");
                result.error = new PCError(46,
                        new IllegalStateException("Encrypted key is null"));
                return result;
            }

            Mac mac = Mac.getInstance("HMAC_GOSTR3411_2012_256", "JCSP");
            mac.init(key);
            // The HMAC covers the plaintext `keyData`, not the ciphertext, so `decryptWithKey` can
            // check it only after decrypting.
            byte[] encryptionHmac = mac.doFinal(keyData);

            if (encryptionHmac == null) {
                Logger.logError("GostCryptoHelper", "Calculated hmac is null");
                result.error = new PCError(46,
                        new IllegalStateException("Calculated HMAC to be saved is null"));
                return result;
            }
            if (Logger.errorEnabled) {
                Logger.logVerbose("GostCryptoHelper", "Calculated HMAC: " + ByteConverter.byteToHex(encryptionHmac));
            }
            // Copies all 32 bytes into the caller's buffer. The caller persists them next to the
            // returned ciphertext.
            System.arraycopy(encryptionHmac, 0, hmac, 0, 32);

            result.result = encryptedKey;
        } catch (NoSuchProviderException e) {
            result.error = new PCError(41, e);
        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("GostCryptoHelper", "Failed to decrypt key", e);
            result.error = new PCError(47, e);
        }

        return result;
    }

    /**
     * Plain GOST 28147 CBC encryption of a data buffer, with no integrity value produced.
     */
    @NonNull
    @Override
    public CryptographyOperationResult encryptData(@NonNull SecretKey key, @NonNull byte[] data, @Nullable byte[] iv) {
        final CryptographyOperationResult result = new CryptographyOperationResult();
        if (initCode != 0) {
            result.error = new PCError(40,
                    new IllegalStateException("error code " + initCode));
            return result;
        }
        try {
            // The IV is annotated `@Nullable`, but null or empty returns error 51, so callers must
            // always supply one.
            if (iv == null || iv.length == 0) {
                Logger.logError("GostCryptoHelper", "IV must be set");
                result.error = new PCError(51,
                        new IllegalArgumentException("IV for data encryption is null"));
                return result;
            }

            final Cipher cipher = Cipher.getInstance("GOST28147/CBC/PKCS5Padding", "JCSP");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encryptedData = cipher.doFinal(data);

            if (encryptedData == null) {
                Logger.logError("GostCryptoHelper", "Encrypted data is null");
                result.error = new PCError(46,
                        new IllegalStateException("Encrypted data is null"));
                return result;
            }
            result.result = encryptedData;
        } catch (NoSuchProviderException e) {
            result.error = new PCError(41, e);
        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("GostCryptoHelper", "Failed to decrypt data", e);
            result.error = new PCError(47, e);
        }

        return result;
    }

    /**
     * Decrypts output of `encryptData`; the same key and IV must be passed.
     */
    @NonNull
    @Override
    public CryptographyOperationResult decryptData(@NonNull SecretKey key, @NonNull byte[] data, @Nullable byte[] iv) {
        final CryptographyOperationResult result = new CryptographyOperationResult();
        if (initCode != 0) {
            result.error = new PCError(40,
                    new IllegalStateException("error code " + initCode));
            return result;
        }
        try {
            if (iv == null || iv.length == 0) {
                Logger.logError("GostCryptoHelper", "IV must be set");
                result.error = new PCError(51,
                        new IllegalArgumentException("IV for key decryption is null"));
                return result;
            }

            final Cipher cipher = Cipher.getInstance("GOST28147/CBC/PKCS5Padding", "JCSP");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] decryptedData = cipher.doFinal(data);

            if (decryptedData == null) {
                Logger.logError("GostCryptoHelper", "Decrypted data is null");
                result.error = new PCError(47,
                        new IllegalStateException("Decrypted data is null"));
                return result;
            }

            result.result = decryptedData;
        } catch (NoSuchProviderException e) {
            result.error = new PCError(41, e);
        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
        } catch (IllegalArgumentException e) {
            // As in `decryptWithKey`, a padding or key failure surfaced as
            // `IllegalArgumentException` becomes error 5.
            Logger.logErrorWithThrowable("GostCryptoHelper", "Failed to decrypt data, probably password is wrong", e);
            result.error = new PCError(5);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("GostCryptoHelper", "Failed to decrypt data", e);
            result.error = new PCError(47, e);
        }

        return result;
    }

    /**
     * Creates a GOST R 34.10-2012 (256-bit) key pair in a new password-protected HDIMAGE
     * container, with a self-signed certificate. It then encodes the container files on disk. On
     * success the random container name is returned as `keyAlias`, together with the encoded
     * public key.
     */
    @NonNull
    @Override
    public KeyPairGenerationResult generateKeyPair(@Nullable byte[] password) {
        final KeyPairGenerationResult result = new KeyPairGenerationResult();
        if (initCode != 0) {
            result.error = new PCError(40,
                    new IllegalStateException("error code " + initCode));
            return result;
        }
        if (password == null) {
            result.error = new PCError(13);
            return result;
        }

        try {
            // The lock is taken inside the try, so the finally block always releases it, even on
            // early returns.
            keyLock.acquireUninterruptibly();

            // A random UUID string is 36 characters long, which satisfies `cryptContainer`'s need
            // for an alias longer than 12 characters.
            String containerName = UUID.randomUUID().toString();
            String passwordStr = new String(password, StandardCharsets.UTF_8);
            char[] keyContainerPass = passwordStr.toCharArray();

            // The HDImage store turns the plain name into a full container name. Only the plain
            // UUID is used later as the keystore alias.
            String genKeyContName = KeyStoreConfig.getInstance().getHDImage().makeContainerName(containerName);
            Logger.logDebug("GostCryptoHelper", "Using container name " + genKeyContName);

            NameAlgIdSpec alias = new NameAlgIdSpec(genKeyContName);
            PasswordParamsSpec protection = new PasswordParamsSpec(keyContainerPass);
            // Two separate `initialize` calls set the container name and then the password
            // protection, before generation.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("GOST3410_2012_256", "JCSP");
            generator.initialize(alias);
            generator.initialize(protection);
            KeyPair keyPair = generator.generateKeyPair();

            byte[] publicKey = keyPair.getPublic().getEncoded();
            Logger.logDebug("GostCryptoHelper", "Generated public key: " + ByteConverter.byteToHex(publicKey));
            if (publicKey == null) {
                result.error = new PCError(45,
                        new IllegalStateException("Generated public key is null"));
                return result;
            }
            CA20GostCertificateRequest certificateRequest = null;
            // Loading HDIMAGE with null stream and password opens the provider's on-device store
            // instead of reading a file.
            KeyStore keyStore = KeyStore.getInstance("HDIMAGE", "JCSP");
            keyStore.load(null, null);
            certificateRequest = new CA20GostCertificateRequest("JCSP");
            // Key usage and extended key usage are set on the request before the certificate is
            // encoded, so they appear in the self-signed certificate.
            certificateRequest.setKeyUsage(23);
            certificateRequest.addExtKeyUsage(KeyUsage.INTS_PKIX_CLIENT_AUTH);

            // Issuer DN built from numeric attribute types: common name is the container UUID and
            // country is RU. The signature algorithm is chosen from the private key's type.
            String issuerDn = "2.5.4.3=" + containerName + ",2.5.4.6=RU";
            byte[] encodedCertificate = certificateRequest.getEncodedSelfCert(keyPair, issuerDn, AlgorithmTools.
                    getSignatureAlgorithmByPrivateKey(keyPair.getPrivate()));

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(encodedCertificate));

            PrivateKey privateKey = keyPair.getPrivate();
            // The entry is stored under the plain UUID with a null password. The container
            // password set at generation is what `generateSignature` later supplies.
            keyStore.setKeyEntry(containerName, privateKey, null, new Certificate[]{cert});

            Logger.logDebug("GostCryptoHelper", "Added certificate:\n" + cert);

            // Alias and public key are set before encoding. If `cryptContainer` then fails, the
            // result carries both these values and the error.
            result.keyAlias = containerName;
            result.publicKey = publicKey;

            // Encodes the new container's key files right after creation, so they are never left
            // in plain form after a successful call.
            PCError error = cryptContainer(containerName, true);
            if (error != null) {
                result.error = error;
                return result;
            }
        } catch (NoSuchProviderException e) {
            result.error = new PCError(41, e);
        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
        } catch (ProviderException e) {
            Logger.logErrorWithThrowable("GostCryptoHelper", "Failed to generate key because of provider's error", e);
            // Walks to the deepest cause, because the provider wraps the native error several
            // levels down.
            Throwable cause = e;
            while (cause.getCause() != null)
                cause = cause.getCause();
            // A root message containing this code is logged as the user interrupting the
            // biological random number generator and maps to error 43. Any other provider failure
            // maps to 45.
            if (cause.getMessage() != null && cause.getMessage().contains("0x8010006e")) {
                Logger.logWarning("GostCryptoHelper", "User interrupted interaction with Bio RNG");
                result.error = new PCError(43);
            }
            else
                result.error = new PCError(45, e);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("GostCryptoHelper", "Failed to generate key pair", e);
            result.error = new PCError(45, e);
        } finally {
            keyLock.release();
        }

        return result;
    }

    /**
     * Signs everything the data provider yields with GOST R 34.11/34.10-2012 (256-bit), using the
     * private key stored under `alias`. When `isEncrypted` is true, the container's files are
     * decoded for the duration and encoded again afterwards.
     */
    @NonNull
    @Override
    public CryptographyOperationResult generateSignature(@Nullable String alias, @Nullable byte[] keyValue, @Nullable byte[] password,
                                                         @NonNull PCDataProvider dataProvider, boolean canSignHash, boolean isEncrypted) {
        final CryptographyOperationResult result = new CryptographyOperationResult();
        if (initCode != 0) {
            result.error = new PCError(40,
                    new IllegalStateException("error code " + initCode));
            return result;
        }
        if (password == null) {
            result.error = new PCError(13);
            return result;
        }

        // Tracks whether the files are currently decoded, so the finally block can restore them on
        // any exit path.
        boolean containerDecrypted = false;
        try {
            // The lock is taken only for encrypted containers. The finally block releases it under
            // the same condition, keeping acquire and release paired.
            if (isEncrypted) {
                keyLock.acquireUninterruptibly();

                PCError error = cryptContainer(alias, false);
                if (error != null) {
                    result.error = error;
                    return result;
                }
                containerDecrypted = true;
            }

            String keyContainerPass = new String(password, StandardCharsets.UTF_8);
            char[] passChars = keyContainerPass.toCharArray();

            KeyStore hdImageStore = KeyStore.getInstance("HDIMAGE", "JCSP");
            hdImageStore.load(null, null);
            // Opening the entry needs the container password; a wrong one surfaces as an exception
            // and becomes error 49. A null entry or private key returns error 39, and the finally
            // block re-encodes the container.
            JCPPrivateKeyEntry entry = (JCPPrivateKeyEntry) hdImageStore.
                    getEntry(alias, new JCPProtectionParameter(passChars, true, true));

            if (entry == null || entry.getPrivateKey() == null) {
                Logger.logError("GostCryptoHelper", "Cannot access private key");
                result.error = new PCError(39);
                return result;
            }

            // `canSignHash` is not consulted. Data is always hashed by the signature itself while
            // blocks are fed in.
            Signature signature = Signature.getInstance("GOST3411_2012_256withGOST3410_2012_256",
                    "JCSP");
            signature.initSign(entry.getPrivateKey());

            byte[] data;
            // Null and empty blocks are skipped, as in the streaming `generateHash`.
            while (dataProvider.hasMoreData()) {
                data = dataProvider.getNextDataBlock();
                if (data == null || data.length <= 0)
                    continue;

                signature.update(data);
            }

            byte[] signatureBytes = signature.sign();
            Logger.logDebug("GostCryptoHelper", "Generated signature: " + ByteConverter.byteToHex(signatureBytes));
            result.result = signatureBytes;

            if (isEncrypted) {
                // The flag is cleared before re-encoding, so the finally block does not encode the
                // files a second time when this call succeeds or reports an error.
                containerDecrypted = false;
                PCError error = cryptContainer(alias, true);
                if (error != null) {
                    result.error = error;
                    return result;
                }
            }
        } catch (NoSuchProviderException e) {
            result.error = new PCError(41, e);
        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("GostCryptoHelper", "Failed to generate signature", e);
            result.error = new PCError(49, e);
        } finally {
            // Reached after a failure between decoding and normal re-encoding. The files are
            // encoded again here, and any error from that call is ignored.
            if (containerDecrypted)
                cryptContainer(alias, true);
            if (isEncrypted)
                keyLock.release();
        }

        return result;
    }

    /**
     * Removes the keystore entry for `alias` and returns null on success. A missing alias is only
     * logged and also returns null, so deleting twice does no harm.
     */
    @Override
    PCError deleteKey(String alias) {
        if (initCode != 0) {
            return new PCError(40,
                    new IllegalStateException("error code " + initCode));
        }
        try {
            final KeyStore keyStore = KeyStore.getInstance("HDIMAGE", "JCSP");
            keyStore.load(null, null);
            if (keyStore.containsAlias(alias))
                keyStore.deleteEntry(alias);
            else
                Logger.logWarning("GostCryptoHelper", "No key with alias " + alias + " found in key store");
        } catch (NoSuchProviderException e) {
            return new PCError(41, e);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("GostCryptoHelper", "Got exception trying to delete key", e);
            return new PCError(39, e);
        }

        return null;
    }

    /**
     * Reads the encoded public key from the certificate stored with the alias. Unknown aliases and
     * any missing certificate, key or encoding all end as error 39.
     */
    @NonNull
    @Override
    public CryptographyOperationResult getPublicKey(String alias) {
        final CryptographyOperationResult result = new CryptographyOperationResult();
        if (initCode != 0) {
            result.error = new PCError(40,
                    new IllegalStateException("error code " + initCode));
            return result;
        }
        try {
            final KeyStore keyStore = KeyStore.getInstance("HDIMAGE", "JCSP");
            keyStore.load(null, null);
            if (!keyStore.containsAlias(alias)) {
                Logger.logError("GostCryptoHelper", "No key found with alias " + alias);
                result.error = new PCError(39);
                return result;
            }
            final Certificate certificate = keyStore.getCertificate(alias);
            if (certificate == null)
                throw new IllegalStateException("Certificate for alias " + alias + " is null");
            final Key publicKey = certificate.getPublicKey();
            if (publicKey == null)
                throw new IllegalStateException("Public key for alias " + alias + " is null");

            final byte[] encoded = publicKey.getEncoded();
            if (encoded == null || encoded.length == 0)
                throw new IllegalStateException("Encoded public key for alias " + alias + " is null or empty");

            result.result = encoded;
        } catch (NoSuchProviderException e) {
            result.error = new PCError(41, e);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("GostCryptoHelper", "Cannot extract public key by alias " + alias, e);
            result.error = new PCError(39, e);
        }

        return result;
    }

    @NonNull
    @Override
    public CryptographyOperationResult decryptLicense(byte[] content, byte[] salt, byte[] password) {
        final CryptographyOperationResult result = new CryptographyOperationResult();

        return result;
    }

    /**
     * Requires the known expiry to be more than one day ahead. For example, with now at 1,000,000
     * seconds, an expiry of 1,086,400 fails and 1,086,401 passes.
     */
    @Override
    public boolean hasValidLicense() {
        return licenseExpiry > (System.currentTimeMillis() / 1000) + (3600 * 24); // At least 1 day
    }

    /**
     * Picks the newest license that can be installed into the CSP, updates the stored license list
     * and `licenseExpiry`, and returns whether such a license was found. The caller's list is
     * modified in place, so it must be mutable.
     */
    @Override
    public boolean installAndSaveLicenses(@NonNull List<PCLicense> licenses) {
        List<PCLicense> cpLicenses = new ArrayList<>();
        for (PCLicense license : licenses) {
            if (license.hasValidNameAndVersion())
                cpLicenses.add(license);
        }

        if (cpLicenses.isEmpty()) {
            Logger.logError("GostCryptoHelper", "There is no Crypto Pro license to be installed");
            return false;
        }

        PCLicense validLicense = null;
        // Sorted newest `validUntil` first. The first expired license therefore ends the loop,
        // because every later one expired even earlier.
        Collections.sort(cpLicenses, (v1, v2) -> Long.compare(v2.validUntil, v1.validUntil));
        for (PCLicense license : cpLicenses) {
            if (license.validUntil < System.currentTimeMillis() / 1000) {
                Logger.logError("GostCryptoHelper", "CryptoPro license has expired");
                break;
            }

            // Licenses that fail `isValid` are installed into the CSP, unless the CSP already
            // reports that same serial number.
            if (!license.isValid()) {
                try {
                    ACSPLicense cspLicense = (ACSPLicense) CSPConfig.getCSPProviderInfo().getLicense();
                    String serialNumber = cspLicense.getSerialNumber();
                    Logger.logDebug("GostCryptoHelper", "Current license: " + serialNumber +
                            "; trying to install " + license.content);
                    if (!license.content.equalsIgnoreCase(serialNumber)) {
                        Logger.logDebug("GostCryptoHelper", "Found old license, replacing");
                        // A nonzero status means the CSP rejected the key. The loop then moves on
                        // to the next, older license.
                        int status = cspLicense.checkAndSave(license.content, true);
                        if (status == 0) {
                            Logger.logDebug("GostCryptoHelper", "New license is valid for " +
                                    cspLicense.getExpiredThroughDays() + " days");
                        }
                        else {
                            Logger.logError("GostCryptoHelper", "Got license status: " + status);
                            continue;
                        }
                    } else {
                        Logger.logWarning("GostCryptoHelper", "Target license has already been installed");
                    }
                } catch (Exception e) {
                    Logger.logErrorWithThrowable("GostCryptoHelper", "Failed to install new license", e);
                    continue;
                }
            }
            // The first license that is either valid or newly installed wins, and no older license
            // is tried.
            validLicense = license;
            break;
        }
        // Every license that fails `isValid` is dropped from the caller's list. The chosen license
        // is then added back, so the saved list holds the valid ones plus the installed one.
        for (PCLicense license : cpLicenses) {
            if (!license.isValid())
                licenses.remove(license);
        }

        if (validLicense != null && !validLicense.isValid()) {
            licenses.add(validLicense);
        }
        // A failed save is only logged. The return value still reflects whether a license was
        // installed.
        if (PCSDK.getInstance().storageManager.saveLicenses(licenses)) {
            Logger.logInfo("GostCryptoHelper", "List of licenses has been updated: " + licenses);
        } else {
            Logger.logError("GostCryptoHelper", "Failed to save updated list of licenses");
        }

        // With no usable license the expiry is reset to 0, so `hasValidLicense` turns false at
        // once.
        if (validLicense == null) {
            Logger.logError("GostCryptoHelper", "No valid license was installed");
            this.licenseExpiry = 0;
            return false;
        }

        this.licenseExpiry = validLicense.validUntil;
        return true;
    }

    /**
     * Derives a GOST 28147 key-encryption key from a password and salt through the JCSP PBE key
     * spec. Null inputs throw inside the try and are reported as error 44.
     */
    @NonNull
    @Override
    public KEKGenerationResult PBKDF2(byte[] password, byte[] salt, int iterationCount) {
        final KEKGenerationResult result = new KEKGenerationResult();
        if (initCode != 0) {
            result.error = new PCError(40,
                    new IllegalStateException("error code " + initCode));
            return result;
        }
        try {
            // Only the last 32 bytes of the salt and the first 32 bytes of the password are used
            if (salt.length >= 32) {
                // A salt of exactly 32 bytes is still copied but stays unchanged. A 40-byte salt
                // keeps bytes 8 to 39, and a 20-byte salt is used as is.
                byte[] copy = salt;
                salt = new byte[32];
                System.arraycopy(copy, copy.length - 32, salt, 0, 32);
            }
            if (password.length > 32) {
                byte[] copy = password;
                password = new byte[32];
                System.arraycopy(copy, 0, password, 0, 32);
            }
            // The last argument is a provider-specific parameter passed to the key spec as given.
            final JCPPBEKeySpec keySpec = new JCPPBEKeySpec(password, salt, iterationCount, 32827);
            final SecretKeyFactory skf = SecretKeyFactory.getInstance("GOST28147", "JCSP");
            final SecretKey key = skf.generateSecret(keySpec);
            result.key = key;
        } catch (NoSuchProviderException e) {
            result.error = new PCError(41, e);
        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("GostCryptoHelper", "Failed to generate KEK", e);
            result.error = new PCError(44, e);
        }

        return result;
    }

    /**
     * Finds the on-disk container whose `name.key` ends with the alias and encodes or decodes its
     * other `.key` files in place. Each plaintext checksum is kept in a `.sha256` file beside its
     * key file. It returns null on success, and also when no matching container exists, in which
     * case nothing is changed.
     */
    PCError cryptContainer(String alias, boolean encrypt) {
        Logger.logDebug("GostCryptoHelper", "Trying to " + (encrypt ? "en" : "de") + "crypt container " + alias);

        Context context = PCSDK.getContext();
        if (context == null)
            return new PCError(52);

        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.N)
            return new PCError(15);

        // Containers are expected at `<dataDir>/cprocsp/keys/<user>/<container>/`. Both levels are
        // scanned; regular files at the first level are ignored.
        File keysDir = new File(context.getDataDir(), "cprocsp/keys");
        if (!keysDir.exists() || !keysDir.isDirectory()) {
            Logger.logError("GostCryptoHelper", keysDir.getAbsolutePath() + " is not a directory with keys");
            return new PCError(53,
                    new Exception("Not a directory: " + keysDir.getAbsolutePath()));
        }

        String[] keysDirContent = keysDir.list();
        if (keysDirContent == null) {
            Logger.logError("GostCryptoHelper", "Cannot get content of " + keysDir.getAbsolutePath());
            return new PCError(53,
                    new Exception("Bad directory: " + keysDir.getAbsolutePath()));
        }
        // A directory that cannot be listed at the user level aborts with error 53. At the
        // container level, in the loop below, an unlistable directory is skipped instead.
        for (String userContName : keysDirContent) {
            File nestedKeysDir = new File(keysDir, userContName);
            if (nestedKeysDir.isDirectory()) {
                Logger.logVerbose("GostCryptoHelper", "Found nested keys dir: " + nestedKeysDir);
                String[] nestedKeysDirContent = nestedKeysDir.list();
                if (nestedKeysDirContent == null) {
                    Logger.logError("GostCryptoHelper", "Cannot get content of " + nestedKeysDir.getAbsolutePath());
                    return new PCError(53,
                            new Exception("Bad directory: " + nestedKeysDir.getAbsolutePath()));
                }
                Logger.logVerbose("GostCryptoHelper", "nestedKeysDirContent size: " + nestedKeysDirContent.length);

                for (String uniqueContName : nestedKeysDirContent) {
                    File targetContainer = new File(nestedKeysDir, uniqueContName);
                    if (!targetContainer.isDirectory())
                        continue;
                    else
                        Logger.logDebug("GostCryptoHelper", "Found container: " + targetContainer.getAbsolutePath());

                    // Only files ending in `.key` are considered, so the `.sha256` files written
                    // below never get encoded themselves.
                    String[] containerContent = targetContainer.list(
                            (file, fileName) -> (fileName.endsWith(".key")));
                    if (containerContent == null) {
                        Logger.logError("GostCryptoHelper", "Cannot get content of " + targetContainer.getAbsolutePath());
                        continue;
                    }

                    boolean found = false;
                    List<File> keyFiles = new ArrayList<>();
                    for (String fileName : containerContent) {
                        File keyFile = new File(targetContainer, fileName);
                        Logger.logVerbose("GostCryptoHelper", fileName + " (" + keyFile.length() + " bytes)");
                        if (fileName.equals("name.key")) {
                            // name.key ends with the alias without its first 12 characters
                            byte[] keyData = Utilities.readFileBytes(keyFile);
                            // The alias must have more than 12 characters or `substring` throws.
                            // For a 36-character UUID alias, the last 24 characters are compared
                            // with the tail of `name.key`.
                            byte[] nameBytes = alias.substring(12).getBytes(StandardCharsets.UTF_8);

                            // A `name.key` shorter than the name bytes cannot match and is left
                            // unmatched without an error.
                            if (keyData.length >= nameBytes.length) {
                                byte[] mayBeName = new byte[nameBytes.length];
                                System.arraycopy(keyData, keyData.length - nameBytes.length, mayBeName, 0, nameBytes.length);
                                if (Arrays.equals(nameBytes, mayBeName)) {
                                    found = true;
                                    Logger.logDebug("GostCryptoHelper", "Found target container for " + alias);
                                }
                            }
                        } else {
                            keyFiles.add(keyFile);
                        }
                    }

                    // Containers without a matching `name.key` are left alone, so only the target
                    // container is changed.
                    if (!found) {
                        continue;
                    }
                    // Every key file except `name.key` is processed. `name.key` must stay readable
                    // for later lookups.
                    for (File keyFile : keyFiles) {
                        Logger.logVerbose("GostCryptoHelper", (encrypt ? "En" : "De") + "crypting " + keyFile.getName());
                        byte[] keyFileData = Utilities.readFileBytes(keyFile);
                        // The checksum is taken before any change. On encode it is the plaintext
                        // checksum that gets saved; on decode it shows whether the file is already
                        // plain.
                        CryptographyOperationResult currentCheckSumRes = WesternCryptoHelper.getInstance().generateHash(keyFileData);
                        if (currentCheckSumRes.error != null)
                            return currentCheckSumRes.error;

                        byte[] currentCheckSum = currentCheckSumRes.result;
                        Logger.logVerbose("GostCryptoHelper", "Current checksum: " + ByteConverter.byteToHex(currentCheckSum));

                        byte[] savedCheckSum = null;
                        File hashFile = new File(targetContainer, keyFile.getName() + ".sha256");
                        if (hashFile.exists()) {
                            savedCheckSum = Utilities.readFileBytes(hashFile);
                            Logger.logVerbose("GostCryptoHelper", "Saved checksum: " + ByteConverter.byteToHex(savedCheckSum));
                        } else {
                            Logger.logWarning("GostCryptoHelper", "No checksum saved for " + keyFile.getName());
                        }

                        // Decoding is skipped when there is no saved checksum, or when the current
                        // content already matches it. Both cases mean the file is already plain,
                        // so a repeated decode is harmless.
                        byte[] newData;
                        if (encrypt)
                            newData = CryptoStoreUtils.encode(keyFileData);
                        else if (savedCheckSum == null) {
                            Logger.logWarning("GostCryptoHelper", "No checksum saved for " + keyFile.getName() +
                                    " (maybe it was not encrypted before), skipping");
                            continue;
                        }
                        else if (Arrays.equals(currentCheckSum, savedCheckSum)) {
                            Logger.logWarning("GostCryptoHelper", "Checksum for " + keyFile.getName() + " is already valid, skipping decryption");
                            continue;
                        }
                        else {
                            newData = CryptoStoreUtils.decode(keyFileData);
                        }

                        // A null result from the encoder stops the whole walk. Files already
                        // processed stay in their new state.
                        if (newData == null) {
                            if (encrypt) {
                                Logger.logError("GostCryptoHelper", "Failed to encrypt " + keyFile.getAbsolutePath());
                                return new PCError(46, new Exception(keyFile.getName()));
                            }
                            else {
                                Logger.logError("GostCryptoHelper", "Failed to decrypt " + keyFile.getAbsolutePath());
                                return new PCError(47, new Exception(keyFile.getName()));
                            }
                        }
                        // The key file is rewritten before its checksum file. An error at this
                        // step leaves the checksum from the previous cycle.
                        if (!Utilities.writeFileBytes(keyFile, newData))
                            return new PCError(53,
                                    new Exception("Cannot write to " + keyFile.getAbsolutePath()));

                        // When encoding, the plaintext checksum is saved. When decoding, the
                        // decoded bytes are rehashed and must equal the saved checksum, otherwise
                        // error 16 is returned.
                        if (encrypt) {
                            if (!Utilities.writeFileBytes(hashFile, currentCheckSum))
                                return new PCError(53,
                                        new Exception("Cannot write to " + keyFile.getAbsolutePath()));
                        }
                        else {
                            CryptographyOperationResult decryptedCheckSumRes = WesternCryptoHelper.getInstance().generateHash(newData);
                            if (decryptedCheckSumRes.error != null)
                                return decryptedCheckSumRes.error;
                            if (!Arrays.equals(savedCheckSum, decryptedCheckSumRes.result)) {
                                return new PCError(16);
                            }
                        }
                    }

                    Logger.logDebug("GostCryptoHelper", alias + " has been " + (encrypt ? "en" : "de") + "crypted");

                    // Stops after the first matching container, so at most one container is
                    // changed per call.
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Changes protection for container
     *
     * @return null in case of success, {@link PCError} otherwise.
     */
    @Nullable
    public PCError changeProtection(@NonNull String alias, byte[] oldPassword, byte[] newPassword) {
        // Re-protects an existing container with a new password. It decodes the files, reads the
        // entry with the old password, stores it again under the new password, then re-encodes the
        // files. A null old password gives error 13, a null new one error 4.
        if (initCode != 0) {
            return new PCError(40,
                    new IllegalStateException("error code " + initCode));
        }
        if (oldPassword == null) {
            return new PCError(13);
        }
        if (newPassword == null) {
            return new PCError(4);
        }
        boolean containerDecrypted = false;
        try {
            // Unlike `generateSignature`, the lock is always taken here, because the container is
            // always assumed to be encoded.
            keyLock.acquireUninterruptibly();

            // If decoding fails the flag stays false, so the finally block only releases the lock
            // and leaves the files alone.
            PCError error = cryptContainer(alias, false);
            if (error != null) {
                return error;
            }
            containerDecrypted = true;

            String oldPass = new String(oldPassword, StandardCharsets.UTF_8);
            char[] oldPassChars = oldPass.toCharArray();
            String newPass = new String(newPassword, StandardCharsets.UTF_8);
            char[] newPassChars = newPass.toCharArray();

            KeyStore hdImageStore = KeyStore.getInstance("HDIMAGE", "JCSP");
            hdImageStore.load(null, null);
            KeyStore.Entry entry = hdImageStore.getEntry(alias, new JCPProtectionParameter(oldPassChars, true, true));

            if (entry == null) {
                Logger.logError("GostCryptoHelper", "Cannot access private key");
                return new PCError(39);
            }

            // A wrong old password fails at `getEntry` above and becomes error 39, before the
            // entry is rewritten.
            hdImageStore.setEntry(alias, entry, new JCPProtectionParameter(newPassChars, true, true));
            // Cleared before the final encode so the finally block does not run it twice. The
            // result of that encode becomes the method's return value.
            containerDecrypted = false;
            return cryptContainer(alias, true);

        } catch (NoSuchProviderException e) {
            return new PCError(41, e);
        } catch (NoSuchAlgorithmException e) {
            return new PCError(42, e);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("GostCryptoHelper", "Failed to change protection", e);
            return new PCError(39, e);
        } finally {
            // Restores encoding after any failure while the files were decoded. The lock is always
            // released.
            if (containerDecrypted)
                cryptContainer(alias, true);
            keyLock.release();
        }
    }
}
