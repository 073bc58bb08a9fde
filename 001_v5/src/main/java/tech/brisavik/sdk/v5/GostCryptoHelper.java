/*
 * Implements CryptoHelper as a stub for GOST algorithms. Every result-returning operation comes
 * back with PCError code 15, and most of those errors wrap an IllegalStateException saying GOST is
 * unsupported. createMac throws instead, the license methods report false, and validateContainer
 * returns null. Because calculateHmac is overridden here too, confirmation codes from the base
 * class come back as code-15 errors, and the base class's own validation and iteration count still
 * run before the failing PBKDF2. One shared instance is created lazily by getInstance.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.Semaphore;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import tech.brisavik.sdk.v5.utils.PCError;

public class GostCryptoHelper extends CryptoHelper {
    /**
     * Created on the first getInstance call and returned unchanged after that.
     */
    private static GostCryptoHelper instance;
    static Semaphore semaphore;

    public static GostCryptoHelper getInstance() {
        if (instance == null) {
            instance = new GostCryptoHelper();
        }
        return instance;
    }

    @NonNull
    @Override
    public CryptographyOperationResult generateHash(byte[] data) {
        CryptographyOperationResult result = new CryptographyOperationResult();
        result.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return result;
    }

    @NonNull
    public CryptographyOperationResult generateHash(@NonNull PCDataProvider dataProvider) {
        CryptographyOperationResult result = new CryptographyOperationResult();
        result.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return result;
    }

    @Override
    Mac createMac(byte[] hmacKey) {
        throw new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms");
    }

    @Override
    CryptoHelper.CryptographyOperationResult decryptKey(SecretKey kek, byte[] encryptedKey, byte[] iv, byte[] hmac) {
        CryptographyOperationResult result = new CryptographyOperationResult();
        result.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return result;
    }

    @Override
    CryptoHelper.CryptographyOperationResult encryptKey(SecretKey kek, byte[] rawKey, byte[] iv, byte[] hmac) {
        CryptographyOperationResult result = new CryptographyOperationResult();
        result.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return result;
    }

    @Override
    @NonNull
    public CryptographyOperationResult decryptData(@NonNull SecretKey key, @NonNull byte[] data, @Nullable byte[] iv) {
            CryptographyOperationResult result = new CryptographyOperationResult();
            result.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return result;
    }

    @NonNull
    @Override
    public CryptographyOperationResult encryptData(@NonNull SecretKey key, @NonNull byte[] data, @Nullable byte[] iv) {
        CryptographyOperationResult result = new CryptographyOperationResult();
        result.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return result;
    }

    @Override
    @NonNull
    public KEKGenerationResult PBKDF2(byte[] password, byte[] salt, int iterations) {
        KEKGenerationResult result = new KEKGenerationResult();
        result.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return result;
    }

    @NonNull
    @Override
    public KeyPairGenerationResult generateKeyPair(@Nullable byte[] password) {
        KeyPairGenerationResult result = new KeyPairGenerationResult();
        result.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));

        return result;
    }

    @NonNull
    @Override
    public CryptographyOperationResult generateSignature(@Nullable String alias, @Nullable byte[] key, @Nullable byte[] keyPass, @NonNull PCDataProvider dataProvider, boolean canSignHash, boolean isEncrypted) {
        CryptographyOperationResult result = new CryptographyOperationResult();
        result.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));

        return result;
    }

    @Override
    PCError getAliasError(String alias) {
        return new PCError(15);
    }

    @NonNull
    @Override
    public CryptographyOperationResult getPublicKey(String alias) {
        CryptographyOperationResult result = new CryptographyOperationResult();
        result.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return result;
    }

    @Nullable
    public PCError changeProtection(@NonNull String alias, byte[] oldKeyPassword, byte[] newKeyPassword) {
        return new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
    }

    @Override
    CryptographyOperationResult calculateHmac(byte[] hmacKey, PCDataProvider dataProvider) {
        CryptographyOperationResult result = new CryptographyOperationResult();
        result.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));

        return result;
    }

    @Override
    @NonNull
    public CryptoHelper.CryptographyOperationResult decryptLicense(byte[] encrypted, byte[] key, byte[] iv) {
        CryptographyOperationResult result = new CryptographyOperationResult();
        result.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return result;
    }

    @Override
    public boolean hasValidLicense() {
        return false;
    }

    @Override
    public boolean installAndSaveLicenses(@NonNull List<PCLicense> licenses) {
        return false;
    }

    /**
     * Returns null for every container name and flag, the value that carries no error.
     */
    PCError validateContainer(String containerName, boolean encrypt) {
        return null;
    }
}
