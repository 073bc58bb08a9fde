/*
 * Base for the cryptographic back ends: subclasses supply the primitives (MAC creation, hashing,
 * PBKDF2, key handling, cipher operations). The shared methods here build results on top of those
 * primitives: HMAC over streamed data blocks, truncation of that HMAC to a short code,
 * password-based KEK derivation with fixed parameters, and checksum comparison. Failures generally
 * come back as a PCError inside a result object rather than as an exception;
 * calculateConfirmationCode and truncate instead return null on bad input.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import tech.brisavik.sdk.v5.utils.PCError;

public abstract class CryptoHelper {

    /**
     * Rounds the length up to a multiple of size and fills the added bytes with 0x0B. For example,
     * 10 bytes with size 16 give 16 bytes ending in six 0x0B. Data already a multiple of size gets
     * no extra bytes, and a size of 0 throws ArithmeticException from the modulo.
     */
    static byte[] padData(byte[] data, int size) {
        int length = data.length;
        if (length % size  != 0) {
            length += size - (length % size);
        }

        byte[] dataPadded = new byte[length];
        Arrays.fill(dataPadded, (byte)0x0B);
        System.arraycopy(data, 0, dataPadded, 0, data.length);
        return dataPadded;
    }

    /**
     * Strips every trailing 0x0B, including any that belonged to the data, then rounds the kept
     * length up to even. For example, 16 bytes whose last 11 are 0x0B keep 5 bytes, which becomes
     * 6, so one 0x0B stays in the result.
     */
    static byte[] unpadData(byte[] data) {
        int dataSize = data.length;
        while(dataSize > 0 && data[dataSize - 1] == 0x0B) {
            dataSize--;
        }
        if(dataSize % 2 == 1) {
            dataSize++;
        }

        byte[] result = new byte[dataSize];
        System.arraycopy(data, 0, result, 0, dataSize);
        return  result;
    }

    public abstract @NonNull CryptographyOperationResult decryptData(@NonNull SecretKey key, @NonNull byte[] data, @Nullable byte[] ivIn);
    public abstract @NonNull KeyPairGenerationResult generateKeyPair(@Nullable byte[] password);
    public abstract @NonNull KEKGenerationResult PBKDF2(byte[] password, byte[] salt, int iterations);
    public abstract boolean installAndSaveLicenses(@NonNull List<PCLicense> licenses);
    public abstract boolean hasValidLicense();
    public abstract @NonNull CryptographyOperationResult generateSignature(@Nullable String keyAlias, @Nullable byte[] keyValue, @Nullable byte[] password, @NonNull PCDataProvider dataProvider, boolean canSignHash, boolean isEncrypted);
    public abstract @NonNull CryptographyOperationResult encryptData(@NonNull SecretKey key, @NonNull byte[] data, @Nullable byte[] iv);
    public abstract @NonNull CryptographyOperationResult decryptLicense(byte[] data, byte[] key, byte[] iv);
    public abstract @NonNull CryptographyOperationResult getPublicKey(String keyAlias);
    abstract PCError deleteKey(String keyAlias);
    abstract CryptographyOperationResult encryptWithKey(SecretKey key, byte[] data, byte[] aadData, byte[] dataHash);
    abstract CryptographyOperationResult decryptWithKey(SecretKey key, byte[] data, byte[] aadData,  byte[] dataHash);
    abstract Mac createMac(byte[] hmacKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException;
    abstract CryptographyOperationResult generateHash(byte[] data);

    /**
     * Calculates the HMAC over the data blocks supplied by the data provider.
     */
    public CryptographyOperationResult calculateConfirmationCode(byte[] kHMAC, PCDataProvider dataProvider) {
        Logger.logInfo("CryptoHelper", "Calculating confirmation code");
        if (kHMAC == null) {
            Logger.logError("CryptoHelper", "Key value for calculating HMAC is null, Confirmation code will be null");
            // Callers get null here rather than a result carrying an error, so they must check for
            // both.
            return null;
        }
        if (Logger.errorEnabled)
            Logger.logDebug("CryptoHelper", "Key value length = " + kHMAC.length);
        return calculateHmac(kHMAC, dataProvider);
    }

    public CryptographyOperationResult generateHash(String data) {
        return generateHash(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Feeds each block from the provider into one Mac, in the order the provider yields them, and
     * skips null or empty blocks. The provider is consumed by this loop. The returned object holds
     * either the MAC bytes or a PCError (41 missing provider, 42 missing algorithm, 48 anything
     * else), never both.
     */
    CryptographyOperationResult calculateHmac(byte[] keyHMAC, PCDataProvider dataProvider) {
        CryptographyOperationResult result = new CryptographyOperationResult();
        Logger.logDebug("CryptoHelper", "Generating HMAC message");
        try{
            Mac hMac = createMac(keyHMAC);
            while (dataProvider.hasMoreData()) {
                byte[] data = dataProvider.getNextDataBlock();
                if (data != null && data.length > 0) {
                    // Only blocks of up to 1024 bytes are hex-dumped, which keeps large payloads
                    // out of the verbose log.
                    if (Logger.verboseEnabled && data.length <= 1024)
                        Logger.logVerbose("CryptoHelper", "Adding data chuck: " + ByteConverter.byteToHex(data));
                    hMac.update(data);
                }
            }
            result.result = hMac.doFinal();
        }
        catch (NoSuchProviderException exception) {
            result.error = new PCError(41, exception);
        }
        catch (NoSuchAlgorithmException exception) {
            result.error = new PCError(42, exception);
        }
        catch (Exception exception) {
            Logger.logErrorWithThrowable("CryptoHelper", "Caught exception while generating HMAC message", exception);
            result.error = new PCError(48, exception);
        }
        return result;
    }

    public static String truncate(byte[] HMAC, int D) {
        Logger.logInfo("CryptoHelper", "Truncating confirmation code");
        Logger.logInfo("CryptoHelper", "D: " + D);
        // Only 6 to 10 digits are accepted; anything else, or a null HMAC, returns null.
        if (HMAC == null || D < 6 || D > 10) {
            return null;
        }

        // Integer division gives D 6, 7 or 8 → 4 bytes, and D 9 or 10 → 6 bytes.
        int Dhex = D / 3 * 2;
        if (Dhex == 0) {
            Dhex = 1;
        }

        Logger.logInfo("CryptoHelper", "Dhex: " + Dhex);
        int L = HMAC.length;
        Logger.logInfo("CryptoHelper", "L: " + L);
        // Each output byte is the XOR of BL consecutive HMAC bytes. With a 32-byte HMAC and Dhex
        // 4, BL is 8, so byte i folds HMAC[8i..8i+7]. With 20 bytes and Dhex 6, BL is 3 and the
        // last 2 bytes are not used.
        int BL = L / Dhex;
        Logger.logInfo("CryptoHelper", "BL: " + BL);
        byte[] incompleteHexadecimalCode = new byte[Dhex];
        for (int i = 0; i < Dhex; i++){
            incompleteHexadecimalCode[i] = HMAC[i * BL];
            for (int j = 1; j < BL; j++)
                incompleteHexadecimalCode[i] ^= HMAC[i * BL + j];
        }
        // The folded bytes, the digit count and the flag go to TruncateHelper, which produces the
        // final code string.
        return TruncateHelper.truncate(incompleteHexadecimalCode, D, true);
    }

    /**
     * Generates a KEK from password and salt with PBKDF2
     */

    @NonNull
    public KEKGenerationResult generateKEKFromPassword(byte[] password,  byte[] salt) {

        Logger.logInfo("CryptoHelper", "   --- PBKDF2SHA256");
        // A null or empty password or salt yields error 4 without calling the subclass PBKDF2.
        if (password == null || password.length == 0 || salt == null || salt.length == 0) {
            Logger.logError("CryptoHelper", "Password or salt is either null or empty, PBKDF2 will not be applied");
            KEKGenerationResult result = new KEKGenerationResult();
            result.error = new PCError(4);
            return result;
        }

        if (Logger.errorEnabled)
            Logger.logVerbose("CryptoHelper", "Generating KEK with salt " + ByteConverter.byteToHex(salt));

        // The iteration count is fixed at 2000, so a stored KEK is only reproducible if this value
        // is unchanged.
        return PBKDF2(password,salt, 2000);
    }

    public boolean validateCheckSum(String paramsCheckSum, byte[] licenseTemplate) {
        // A null or empty expected checksum skips validation and returns true.
        if ((paramsCheckSum != null) && (!paramsCheckSum.isEmpty())) {
            CryptographyOperationResult hashResult = generateHash(licenseTemplate);
            if (hashResult.error != null) {
                Logger.logError("CryptoHelper", "Failed to validate checksum because of the error " + hashResult.error.getMessage());
                return false;
            }
            String calculatedCheckSum = ByteConverter.byteToHex(hashResult.result);
            String givenCheckSum = paramsCheckSum;
            Logger.logVerbose("CryptoHelper", "given checksum: " + givenCheckSum);
            Logger.logVerbose("CryptoHelper", "calculated checksum: " + calculatedCheckSum);
            // The calculated hex is lowercase; equalsIgnoreCase lets an uppercase expected value
            // match.
            return (givenCheckSum.equalsIgnoreCase(calculatedCheckSum));
        }
        return true;
    }

    /**
     * Carries either output bytes or an error; callers test error first.
     */
    public static class CryptographyOperationResult {
        public byte[] result;
        public PCError error;
    }

    public static class KEKGenerationResult {
        public SecretKey key;
        public PCError error;
    }

    public static class KeyPairGenerationResult {
        public String keyAlias;
        public byte[] publicKey;
        public byte[] privateKey;
        public PCError error;
    }
}
