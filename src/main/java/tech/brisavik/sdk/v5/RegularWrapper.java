/*
 * Password-based encryption and hashing helpers, all static and stateless, that report failure as
 * null instead of throwing. encrypt_data_with_password derives a 32-byte key from a PIN and salt
 * with PBKDF2-HMAC-SHA256 and pads the data with 0x0B bytes to a 32-byte multiple. It encrypts
 * with AES in ECB mode and can append an HMAC-SHA256 of the padded plaintext, keyed with the same
 * derived key. decrypt_data_with_password reverses these steps, recomputing that HMAC over the
 * decrypted bytes before it strips the padding. calculateConfirmationCode reuses
 * generateHMACMessage to return either the full HMAC as hex or a short code built through
 * truncate.
 */
package tech.brisavik.sdk.v5;

import android.util.Base64;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * This class includes different high level methods for encryption.
 */
class RegularWrapper {
    private static final String TAG = "RegularWrapper";

    /**
     * Shared by encryption and decryption. Changing it changes the derived key, so data encrypted
     * with the old count could no longer be decrypted.
     */
    private static final int ITERATIONS_COUNT = 2000;
    /**
     * NoPadding means the input length must be a multiple of the 16-byte AES block. padding_data,
     * called with 32, guarantees this when encrypting.
     */
    private static final String CIPHER_ALG = "AES/ECB/NoPadding";

    //////////////////////////// Padding \ Unpadding /////////////////////////////////////

    protected static byte[] padding_data(byte[] data, int block_size){
        // Rounds the length up to the next multiple of block_size, for example 20 bytes with
        // block_size 32 gives 32. A length already on a multiple, including 0, is kept, and
        // block_size must be positive.
        int new_length = data.length;
        while (new_length % block_size != 0)
            new_length = new_length + 1;
        byte[] newData = new byte[new_length];
        // The array is filled first so that every byte past the copied data stays 0x0B.
        Arrays.fill(newData, (byte)0x0B);
        System.arraycopy(data, 0, newData, 0, data.length);
        return newData;
    }

    /**
     * Walks back over trailing 0x0B bytes, then rounds the kept length up to even. For example, 29
     * data bytes padded to 32 give an index of 29, which is returned as 30 bytes. An input made
     * only of 0x0B bytes returns an empty array.
     */
    protected static byte[] unpadding_data(byte[] dataWithPadding){
        int indexPadding = dataWithPadding.length;
        while (indexPadding > 0 && dataWithPadding[indexPadding-1] == (byte)0x0B){
            indexPadding--;
        }
        if (indexPadding % 2 == 1)
            indexPadding++;
        byte[] dataWithoutPadding = new byte[indexPadding];
        System.arraycopy(dataWithPadding, 0, dataWithoutPadding, 0, dataWithoutPadding.length);
        return dataWithoutPadding;
    }

    //////////////////////////// Encryption \ Decryption /////////////////////////////////

    /**
     * Encrypt data with password
     *
     * @param userPin - String password
     * @param SALT - salt bytes array
     * @param data - bytes array of data to encrypt
     * @param addHMAC - whether HMAC of (data + padding) has to be appended to the encrypted data
     * @return - AES/ECB/NoPadding encrypted data
     */
    protected static byte[] encrypt_data_with_password(String userPin, byte[] SALT, byte[] data, boolean addHMAC){
        LogSystem.i(TAG, "   --- encrypt_data_with_password");
        // Any missing or empty input yields null before the costly key derivation runs.
        if (data == null || data.length == 0 || SALT.length == 0 || userPin == null || userPin.isEmpty())
            return null;

        LogSystem.i(TAG, "   regular: generating KEK...");
        // The derived key is 32 bytes long, so the cipher runs as AES-256.
        byte[] kek = PBKDF2SHA256(userPin, SALT, ITERATIONS_COUNT);
        LogSystem.i(TAG, "   regular: done");
        // Pads to a 32-byte multiple, which also meets the 16-byte block rule of NoPadding. For
        // example, 40 bytes become 64.
        byte[] dataToCipher = padding_data(data, 32);

        try {
            SecretKeySpec AESkeySpec = new SecretKeySpec(kek, "AES");
            Cipher cipher = Cipher.getInstance(CIPHER_ALG);
            cipher.init(Cipher.ENCRYPT_MODE, AESkeySpec);
            LogSystem.i(TAG, "   regular: ciphering...");
            byte[] encryptedKey = cipher.doFinal(dataToCipher);
            LogSystem.i(TAG, "   regular: done");

            if (encryptedKey == null) {
                return null;
            }
            LogSystem.i(TAG, "   regular: encrypt_data_with_password::encryptedKey = " + ByteConverter.byteToHex(encryptedKey));

            if (addHMAC) {
                // The HMAC covers the padded plaintext under the same key, and
                // decrypt_data_with_password relies on this when it recomputes the HMAC from the
                // decrypted bytes.
                byte[] hmac = generateHMACMessage(kek, dataToCipher);

                if (hmac == null) {
                    return null;
                }
                LogSystem.i(TAG, "   regular: encrypt_data_with_password::HMAC = " + ByteConverter.byteToHex(hmac));

                // The output is the ciphertext followed by the 32-byte HMAC, for example 64 + 32 =
                // 96 bytes for 40 bytes of input.
                byte[] fullData = new byte[encryptedKey.length + hmac.length];
                System.arraycopy(encryptedKey, 0, fullData, 0, encryptedKey.length);
                System.arraycopy(hmac, 0, fullData, encryptedKey.length, hmac.length);
                return fullData;
            }
            else
                return encryptedKey;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decrypt data
     *
     * @param userPin - String password
     * @param SALT - salt bytes array
     * @param data - bytes array of encrypted data with HMAC
     * @param checkHMAC - whether HMAC has to be checked
     * @return - AES/ECB/NoPadding decrypted data
     */
    protected static byte[] decrypt_data_with_password(String userPin, byte[] SALT, byte[] data, boolean checkHMAC){
        LogSystem.i(TAG, "   --- decrypt_data_with_password");
        // With an HMAC the input must hold at least one 32-byte block plus the 32-byte tag, hence
        // the minimum of 64.
        if (data == null || data.length < (checkHMAC ? 32 * 2 : 32) || SALT.length == 0 || userPin == null || userPin.isEmpty())
            return null;

        LogSystem.i(TAG, "   regular: decrypt_data_with_password::data_to_decrypt = " + ByteConverter.byteToHex(data));

        byte[] kek = PBKDF2SHA256(userPin, SALT, ITERATIONS_COUNT);
        byte[] dataToDecrypt;

        // The last 32 bytes are the tag appended by encrypt_data_with_password, so only the part
        // before them is deciphered.
        if (checkHMAC) {
            dataToDecrypt = new byte[data.length - 32];//-32 is a length of HMAC
            System.arraycopy(data, 0, dataToDecrypt, 0, dataToDecrypt.length);
        }
        else {
            dataToDecrypt = new byte[data.length];
            System.arraycopy(data, 0, dataToDecrypt, 0, dataToDecrypt.length);
        }
        try
        {
            SecretKeySpec AESkeySpec = new SecretKeySpec(kek, "AES");
            Cipher decipher = Cipher.getInstance(CIPHER_ALG);
            decipher.init(Cipher.DECRYPT_MODE, AESkeySpec);

            // Throws, and so returns null through the catch, when the ciphertext length is not a
            // multiple of 16.
            byte[] decrypted = decipher.doFinal(dataToDecrypt);

            if (decrypted == null){
                return null;
            }

            if (LogSystem.mLogKeyValues) {
                LogSystem.i(TAG, "   regular: decrypt_data_with_password::decrypted_data = " + ByteConverter.byteToHex(decrypted));
            }

            if (checkHMAC) {
                byte[] HMACCheck = new byte[32];
                System.arraycopy(data, dataToDecrypt.length, HMACCheck, 0, HMACCheck.length);
                LogSystem.i(TAG, "   regular: decrypt_data_with_password::check_hmac = " + ByteConverter.byteToHex(HMACCheck));
                LogSystem.i(TAG, "   regular: decrypt_data_with_password::encrypted_data = " + ByteConverter.byteToHex(dataToDecrypt));

                // Recomputed over the still-padded plaintext, which matches what encryption
                // signed.
                byte[] calculatedHMAC = generateHMACMessage(kek, decrypted);
                if (calculatedHMAC == null) {
                    return null;
                }

                if (LogSystem.mLogKeyValues) {
                    LogSystem.i(TAG, "   regular: decrypt_data_with_password::calculated hmac = " + ByteConverter.byteToHex(calculatedHMAC));
                }

                // Constant-time comparison. A mismatch, whether from a wrong PIN (and so a
                // different key) or from altered data, gives null.
                if (!MessageDigest.isEqual(HMACCheck, calculatedHMAC)) {
                    return null;
                }
                // Padding is removed only on this path. Without checkHMAC the caller receives the
                // padded plaintext as it was deciphered.
                return unpadding_data(decrypted);
            }
            else
                return decrypted;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return null;
        }
    }

    ///////////////////////////////////////////////////////////////////////

    /**
     * Generate bytes array secret from 'password' using PBKDF2SHA256 algorithm.
     *
     * @param passwordBuffer - String password
     * @param salt           - byte[] salt array
     * @param IterationCount - int Iteration Count
     * @return byte[] secret
     */
    private static byte[] PBKDF2SHA256(String passwordBuffer, byte[] salt, int IterationCount) {
        LogSystem.i(TAG, "   --- PBKDF2SHA256");
        byte[] input;
        byte[] key;
        try {
            // UTF-8 is tried first. The fallback uses the platform default charset, which can
            // produce different bytes for non-ASCII PINs.
            input = passwordBuffer.getBytes("UTF-8");
        } catch (Exception e) {
            input = passwordBuffer.getBytes();
        }
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(input, salt, IterationCount);
        // 256 bits yields a 32-byte key, which callers use both as the AES key and as the HMAC
        // key.
        key = ((KeyParameter) generator.generateDerivedParameters(256)).getKey();

        if (LogSystem.mLogKeyValues) {
            LogSystem.i(TAG, "   regular: PBKDF2SHA256::res_key = " + ByteConverter.byteToHex(key));
        }

        return key;
    }

    //////////////////////////// RANDOM CODES/////////////////////////////////

    /**
     * Calculates the confirmation code as HMAC-SHA256 of data.
     * Returns the HMAC as HEX if D is null, 0 or 64, otherwise truncates it to a decimal code.
     *
     * @param key  - HMAC key
     * @param data - data to sign
     * @param D    - digits quantity (6..10), or null / 0 / 64 for the full HEX value
     * @return String - confirmation code or null
     */
    protected static String calculateConfirmationCode(byte[] key, byte[] data, Integer D) {
        LogSystem.i(TAG, "   --- calculateConfirmationCode");
        if (key == null) {
            return null;
        }

        if (LogSystem.mLogKeyValues) { //Only debug!
            LogSystem.i(TAG, "  regular: HMAC key: " + ByteConverter.byteToHex(key));
        }
        LogSystem.i(TAG, "   regular: TLV data: " + ByteConverter.byteToHex(data));

        byte[] HMACMessage = null;
        try {
            HMACMessage = generateHMACMessage(key, data);
            if (LogSystem.mLogKeyValues) {
                LogSystem.i(TAG, "   regular: HMACMessage: " + ByteConverter.byteToHex(HMACMessage, true));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rejects a failed HMAC and any D outside 6..10 other than 0 or 64. For example, D = 5 or
        // D = 11 returns null.
        if (HMACMessage == null || (D != null && D != 0 && D != 64 && (D < 6 || D > 10)))
            return null;

        // null, 0 and 64 all select the full hex form of the HMAC.
        if (D == null || D == 0 || D == 64)
            return ByteConverter.byteToHex(HMACMessage);

        return truncate(HMACMessage, D);
    }

    /**
     * Folds the HMAC into Dhex bytes by XOR, then hands them together with D to
     * TruncateHelper.truncate.
     */
    private static String truncate(byte[] hmac, int D) {
        // Считаем сколько нужно байт для D цифр
        LogSystem.i(TAG, "   --- truncate");
        LogSystem.i(TAG, "   D: " + D);

        // Dhex is twice the whole number of thirds in D. D = 6, 7 or 8 gives 4, and D = 9 or 10
        // gives 6.
        int Dhex = (int) new BigDecimal(2 * (D / 3)).setScale(0, RoundingMode.DOWN).longValue();
        // Guards against a zero Dhex, which would make the later L / Dhex division throw. It is
        // not reached for D in 6..10.
        Dhex = (Dhex == 0 ? 1 : Dhex);
        LogSystem.i(TAG, "   Dhex: " + Dhex);

        int L = hmac.length;
        LogSystem.i(TAG, "   L: " + L);

        // Bytes per fold group come from integer division. A 32-byte HMAC gives 8 with Dhex 4 and
        // 5 with Dhex 6.
        int BL = (int) new BigDecimal(L / Dhex).setScale(0, RoundingMode.UP).longValue();
        LogSystem.i(TAG, "   BL: " + BL);

        byte[] DT = new byte[Dhex];
        // DT[i] is the XOR of hmac[i*BL] through hmac[i*BL+BL-1]. With Dhex 6 and BL 5 that covers
        // bytes 0 to 29.
        for (int i = 0; i < Dhex; i++) {
            int currentInd = i * BL;
            DT[i] = hmac[currentInd];
            for (int ii = 1; ii < BL; ii++) {
                DT[i] = (byte) (DT[i] ^ hmac[currentInd + ii]);
            }
        }

        return TruncateHelper.truncate(DT, D, true);
    }

    ///////////////////////////////////////////////////////////////////////

    /**
     * Generate HMAC message.
     *
     * @param HMACkey - bytes array key
     * @param message - bytes array
     * @return HMAC byte[] message or null if exception
     */
    protected static byte[] generateHMACMessage(byte[] HMACkey, byte[] message) {
        LogSystem.i(TAG, "   --- generateHMACMessage");
        byte[] result = null;
        String sha = "HmacSHA256";

        try {
            // Requests the provider registered as SC. If it is absent, the exception is caught and
            // null is returned.
            Mac m = Mac.getInstance(sha, "SC");
            SecretKeySpec secretKey = new SecretKeySpec(HMACkey, sha);
            m.init(secretKey);
            result = m.doFinal(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////////

    /**
     * Generate SHA 256 hash encoded in Base64.
     *
     * @param Data - bytes array
     * @return String Base64 hash or null
     */
    protected static String getSHA256(byte[] Data) {
        try {
            // Base64.DEFAULT ends the text with a newline, so the result is the 44 encoded
            // characters of the 32-byte digest followed by a line break.
            return Base64.encodeToString(generateSHA256(Data), Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Generate SHA 256 message.
     *
     * @param Data - bytes array
     * @return byte[] message or null
     */
    protected static byte[] generateSHA256(byte[] Data) {
        try {
            // Any exception from lookup or hashing is turned into null.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(Data);
            return digest.digest();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset, so the digest of non-ASCII text
     * can vary between platforms.
     */
    protected static byte[] generateSHA256(String idData) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        digest.reset();
        return digest.digest(idData.getBytes());
    }

    /**
     * Generate SHA 1 message.
     *
     * @param Data - bytes array
     * @return byte[] message or null
     */
    protected static byte[] generateSHA1(byte[] Data) {
        try {
            // SHA-1 output is 20 bytes, and failures return null in the same way as
            // generateSHA256(byte[]).
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(Data);
            return digest.digest();
        } catch (Exception e) {
            return null;
        }
    }
}
