/*
 * Declares the abstract crypto layer whose primitives (key derivation, key pairs, encryption, MAC
 * creation, hashing, licensing) are left to subclasses, while it builds shared flows on top of
 * them. A confirmation code is made by calculateHmac, which streams blocks from a PCDataProvider
 * into the subclass's Mac, and by truncate, which folds the HMAC into a few bytes for
 * TruncateHelper. generateKEKFromPassword checks its inputs before calling the subclass PBKDF2
 * with a fixed iteration count, and validateCheckSum compares a hex string against the subclass
 * hash. Failures come back as result objects that carry a PCError instead of throwing.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
    private static final String LOG_TAG = "CryptoHelper";

    /**
     * Result of key pair generation; error is meant to be checked before the key fields are used.
     */
    public static class KeyPairGenerationResult {
        public byte[] publicKey;
        public byte[] privateKey;
        public String keyAlias;
        public PCError error;
    }

    /**
     * Shared result holder: on success result holds the output bytes, on failure error holds the
     * PCError.
     */
    public static class CryptographyOperationResult {
        public byte[] result;
        public PCError error;
    }

    public static class KEKGenerationResult {
        public SecretKey key;
        public PCError error;
    }

    @NonNull
    public abstract KEKGenerationResult PBKDF2(byte[] password, byte[] salt, int iterations);

    @NonNull
    public abstract KeyPairGenerationResult generateKeyPair(@Nullable byte[] password);

    public abstract boolean installAndSaveLicenses(@NonNull List<PCLicense> licenses);

    @NonNull
    public abstract CryptographyOperationResult generateSignature(@Nullable String alias, @Nullable byte[] key, @Nullable byte[] keyPass, @NonNull PCDataProvider dataProvider, boolean canSignHash, boolean isEncrypted);

    @NonNull
    public abstract CryptographyOperationResult decryptData(@NonNull SecretKey key, @NonNull byte[] data, @Nullable byte[] iv);

    @NonNull
    public abstract CryptographyOperationResult encryptData(@NonNull SecretKey key, @NonNull byte[] data, @Nullable byte[] iv);

    @NonNull
    public abstract CryptographyOperationResult getPublicKey(String alias);

    abstract CryptographyOperationResult decryptKey(SecretKey kek, byte[] encryptedKey, byte[] iv, byte[] hmac);

    abstract CryptographyOperationResult encryptKey(SecretKey kek, byte[] rawKey, byte[] iv, byte[] hmac);

    abstract Mac createMac(byte[] hmacKey) throws InvalidKeyException, NoSuchAlgorithmException;

    abstract CryptographyOperationResult generateHash(byte[] data);

    /**
     * Unlike the other operations, a null hmacKey yields a null return rather than a result with
     * an error, so callers must null-check before reading fields.
     */
    public CryptographyOperationResult calculateConfirmationCode(byte[] hmacKey, PCDataProvider dataProvider) {
        Logger.info(LOG_TAG, "Calculating confirmation code");

        if (hmacKey == null) {
            Logger.warn(LOG_TAG, "Key value for calculating HMAC is null, Confirmation code will be null");
            return null;
        }

        if (Logger.logSensitiveData) {
            Logger.debug(LOG_TAG, "Key value = [hidden]");
        }

        // Subclasses can override calculateHmac, so what comes back depends on the concrete
        // helper.
        return calculateHmac(hmacKey, dataProvider);
    }

    public CryptographyOperationResult generateHash(String data){
        return generateHash(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads blocks until hasMoreData is false, skipping null and empty ones, and returns the MAC
     * over all of them concatenated; exceptions become error codes 41, 42 or 48 instead of
     * propagating.
     */
    CryptographyOperationResult calculateHmac(byte[] hmacKey, PCDataProvider dataProvider){
        CryptographyOperationResult result = new CryptographyOperationResult();
        Logger.debug(LOG_TAG,"Generating HMAC message");
        try {
            // keeps the NoSuchProviderException handler below reachable for the compiler
            if (false) {
                throw (NoSuchProviderException) null;
            }
            Mac cipher = createMac(hmacKey);
            while (dataProvider.hasMoreData()) {
                byte[] data = dataProvider.getNextDataBlock();
                if (data != null && data.length > 0) {
                    // Only blocks of at most 1024 bytes are logged, which keeps large payloads out
                    // of the log.
                    if (Logger.logDataBlocks && data.length <= 1024)
                        Logger.verbose(LOG_TAG, "Adding data chuck: " + ByteConverter.byteToHex(data));
                    cipher.update(data);
                }
            }
            // Only reached when every block was accepted; any failure before this leaves
            // result.result null.
            result.result = cipher.doFinal();
        }catch (NoSuchProviderException e){
            result.error = new PCError(41, e);
        }catch (NoSuchAlgorithmException e){
            result.error = new PCError(42, e);
        }catch (Exception e) {
            Logger.error(LOG_TAG, "Caught exception while generating HMAC message", e);
            result.error = new PCError(48, e);
        }
        return result;
    }

    @NonNull
    public CryptoHelper.KEKGenerationResult generateKEKFromPassword(byte[] password, byte[] salt) {
        Logger.info(LOG_TAG, "   --- PBKDF2SHA256");

        if (password == null || password.length == 0 || salt == null  || salt.length == 0) {
            Logger.warn(LOG_TAG, "Password or salt is either null or empty, PBKDF2 will not be applied");

            KEKGenerationResult result = new KEKGenerationResult();
            result.error = new PCError(4);

            return result;
        }

        if (Logger.logSensitiveData) {
            Logger.verbose(LOG_TAG, "Generating KEK from password and salt");
        }
        KEKGenerationResult kekResult = PBKDF2(password, salt, 2000);
        return kekResult;
    }

    // Pads the data up to a multiple of blockSize with bytes of value 11
    static byte[] pad(byte[] arr, int blockSize) {
        int len = arr.length;
        int mod = len % blockSize;
        // Example: length 5 with blockSize 8 gives mod 5, so 3 bytes are added; length 16 gives
        // mod 0 and no padding. blockSize must be non-zero, since % by zero throws
        // ArithmeticException.
        int paddingMissing = mod != 0 ? blockSize - (mod) : 0;
        byte[] padded = new byte[len + paddingMissing];
        // Filling the whole array first and then copying the data over it leaves 11 only in the
        // tail.
        Arrays.fill(padded, (byte)11);
        System.arraycopy(arr, 0, padded, 0, len);
        return padded;
    }

    // Strips trailing bytes of value 11, keeping the result length even
    static byte[] unpad(byte[] arr) {
        int paddingSize = 0;
        int length = arr.length;
        while (paddingSize < length && arr[length - paddingSize - 1] == 11) {
            paddingSize++;
        }
        int resultLength = arr.length - paddingSize;
        if (resultLength % 2 == 1) {
            resultLength++;
        }
        byte[] result = new byte[resultLength];
        System.arraycopy(arr, 0, result, 0, resultLength);
        return result;
    }

    /**
     * Returns null for a null HMAC or for dLen outside 6..10; otherwise XOR-folds the HMAC into
     * dNeededHex bytes and hands them to TruncateHelper with dLen.
     */
    public static String truncate(byte[] hmacOutput, int dLen) {
        Logger.info(LOG_TAG,"Truncating confirmation code");
        Logger.info(LOG_TAG,"D: " + dLen);
        if (hmacOutput == null) {
            return null;
        }
        if (dLen < 6 || dLen > 10) {
            return null;
        }

        // (dLen / 3) is integer division before BigDecimal sees it: 6, 7 and 8 give 4 bytes, while
        // 9 and 10 give 6.
        int dNeededHex = (int) new BigDecimal((dLen / 3) * 2).setScale(0, RoundingMode.DOWN).longValue();
        if (dNeededHex == 0) {
            dNeededHex = 1;
        }

        Logger.info(LOG_TAG,"Dhex: " + dNeededHex);

        int l = hmacOutput.length;
        Logger.info(LOG_TAG,"L: " + l);

        // l / dNeededHex is also integer division. Example: a 32-byte HMAC with dLen 9 gives 6
        // blocks of 5 bytes, so the last 2 bytes are not folded in; with dLen 8 it gives 4 blocks
        // of 8 and every byte is used.
        int blockSize = (int) new BigDecimal(l / dNeededHex).setScale(0, RoundingMode.UP).longValue();

        Logger.info(LOG_TAG,"BL: " + blockSize);

        // each output byte is the XOR of one block of the HMAC
        byte[] xyz = new byte[dNeededHex];

        for (int i = 0; i < dNeededHex; i++) {
            // Byte i starts from the first byte of block i, and the inner loop XORs in the other
            // blockSize - 1 bytes.
            xyz[i] = hmacOutput[i * blockSize];
            for (int j = 1; j < blockSize; j++) {
                xyz[i] ^= hmacOutput[i * blockSize + j];
            }
        }

        return TruncateHelper.truncate(xyz, dLen, true);

    }

    public abstract boolean hasValidLicense();

    /**
     * A null or empty expected checksum counts as a pass; a hashing error counts as a failure;
     * otherwise the two hex strings are compared case-insensitively.
     */
    public boolean validateCheckSum(String checkSum, byte[] val) {
        if (checkSum == null || checkSum.isEmpty()) {
            return true;
        }
        // Uses the subclass byte[] hash, so a helper whose hash always fails makes every non-empty
        // checksum fail.
        CryptographyOperationResult result = generateHash(val);

        if(result.error != null) {
            Logger.warn(LOG_TAG, "Failed to validate checksum because of the error " + result.error.getMessage());
            return false;
        }
        String calculatedChecksum = ByteConverter.byteToHex(result.result);

        Logger.verbose(LOG_TAG, "given checksum: " + checkSum);
        Logger.verbose(LOG_TAG, "calculated checksum: " + calculatedChecksum);

        return checkSum.equalsIgnoreCase(calculatedChecksum);
    }

    abstract PCError getAliasError(String alias);

    @NonNull
    public abstract CryptoHelper.CryptographyOperationResult decryptLicense(byte[] encrypted, byte[] key, byte[] iv);
}
