/*
 * Provides AES/CBC/PKCS5Padding encryption under a caller-supplied SecretKey for two uses:
 * wrapping and unwrapping key material with an HMAC-SHA256 check, and encrypting data without one.
 * Each method returns a CryptographyOperationResult and reports failure by setting its error to a
 * PCError code instead of throwing. encryptWithKey computes the HMAC over the plaintext key with
 * the same kek and writes it into a 32-byte buffer that the caller owns. decryptWithKey must later
 * receive that HMAC and the same IV so it can recompute and compare the HMAC. getInstance lazily
 * creates one shared instance.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import tech.brisavik.sdk.v5.utils.PCError;

/**
 * AES-CBC encryption and decryption of keys and data; keys are checked with an HMAC-SHA256.
 */
public final class WesternCryptoHelperV6 extends WesternCryptoHelper {
    private static WesternCryptoHelperV6 instance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static WesternCryptoHelperV6 getInstance() {
        if (WesternCryptoHelperV6.instance == null) {
            WesternCryptoHelperV6.instance = new WesternCryptoHelperV6();
        }

        return (WesternCryptoHelperV6.instance);
    }

    static final String TAG = "WesternCryptoHelperV6";

    @Override
    CryptoHelper.CryptographyOperationResult decryptWithKey(SecretKey kek, byte[] key, byte[] iv, byte[] hmac) {
        final CryptoHelper.CryptographyOperationResult res = new CryptoHelper.CryptographyOperationResult();

        try {
            /**
             * The next code allows calculating HMAC of unencrypted key.
             */

            if (hmac == null || hmac.length == 0) {
                // Inputs are checked in order, hmac first and then iv; only emptiness is tested,
                // so an IV of the wrong size passes here, fails later in Cipher.init and lands in
                // the generic catch with code 47.
                Logger.logError(TAG, "No hmac value passed to be checked");
                res.error = new PCError(51,
                        new IllegalArgumentException("HMAC for key decryption is null"));
            } else if (iv == null || iv.length == 0) {
                Logger.logError(TAG, "IV must be set");
                res.error = new PCError(51,
                        new IllegalArgumentException("IV for key decryption is null"));
            } else {
                // Cipher.getInstance can also throw NoSuchPaddingException, which is not a
                // NoSuchAlgorithmException and so is reported through the generic catch as 47.
                final Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, kek, new IvParameterSpec(iv));

                byte[] pt;

                byte[] calculatedHmac;

                // The IV must be the one that encryptWithKey used; with PKCS5 padding a 32-byte
                // key was stored as 48 bytes of ciphertext, and decryption strips the padding back
                // to 32 bytes.
                pt = c.doFinal(key);

                if (pt == null) {
                    Logger.logError(TAG, "Decrypted key is null");
                    res.error = new PCError(47, new IllegalStateException("Decrypted key is null"));
                    return res;
                }

                final Mac mac = Mac.getInstance("HmacSHA256");
                // The MAC key is the same kek that decrypts, as in encryptWithKey, so a stored
                // HMAC verifies only under the kek that produced it.
                mac.init(kek);
                calculatedHmac = mac.doFinal(pt);

                if (calculatedHmac == null) {
                    Logger.logError(TAG, "Calculated hmac is null");
                    res.error = new PCError(47, new IllegalStateException("Calculated HMAC of decrypted key is null"));
                    return res;
                }

                if (Logger.errorEnabled) {
                    Logger.logVerbose(TAG, "Original HMAC: "   + ByteConverter.byteToHex(hmac));
                    Logger.logVerbose(TAG, "Calculated HMAC: " + ByteConverter.byteToHex(calculatedHmac));
                }

                byte[] correctHmac = hmac;

                // Arrays.equals also returns false for differing lengths, so an hmac argument that
                // is not exactly 32 bytes always fails here with code 5, the same code bad padding
                // gives; by code alone a caller cannot tell a wrong kek from a mismatched HMAC.
                if(!Arrays.equals(correctHmac, calculatedHmac)) {
                    Logger.logError(TAG, "HMACs do not match");
                    res.error = new PCError(5);
                    return res;
                }

                // result is set only after the HMAC matches, so no error path in this method
                // assigns it.
                res.result = pt;
            }
        } catch (final NoSuchAlgorithmException e) {
            res.error = new PCError(42, e);
        } catch (final BadPaddingException e) {
            // BadPaddingException must be caught before the generic Exception, which would
            // otherwise report it as 47; a wrong kek or damaged ciphertext usually yields invalid
            // padding.
            Logger.logErrorWithThrowable(TAG, "Bad padding, probably the decryption key is wrong", e);
            res.error = new PCError(5);
        }
        catch (final Exception e) {
            Logger.logErrorWithThrowable(TAG, "Failed to decrypt key", e);
            res.error = new PCError(47, e);
        }

        return res;
    }

    @Override
    CryptoHelper.CryptographyOperationResult encryptWithKey(SecretKey kek, byte[] key, byte[] iv, byte[] hmac) {
        final CryptoHelper.CryptographyOperationResult res = new CryptoHelper.CryptographyOperationResult();

        try {
            /**
             * The next code allows calculating HMAC of unencrypted key.
             */

            if (hmac == null || hmac.length != 32) {
                // hmac serves as an output buffer here, so it must be exactly 32 bytes, the
                // HMAC-SHA256 length; a shorter buffer could not hold the copy below, and a longer
                // one is refused as well.
                Logger.logError(TAG, "No array passed for hmac value to be saved");
                res.error = new PCError(51,
                        new IllegalArgumentException("HMAC buffer's length for key encryption is not " + 32 + " bytes"));
            } else if (iv == null || iv.length == 0) {
                Logger.logError(TAG, "IV must be set");
                res.error = new PCError(51,
                        new IllegalArgumentException("IV for key encryption is null"));
            } else {
                final Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(Cipher.ENCRYPT_MODE, kek, new IvParameterSpec(iv));
                // With PKCS5 padding the ciphertext grows to the next multiple of 16 bytes and
                // always gains at least one byte: a 32-byte key becomes 48 bytes, and a 20-byte
                // key becomes 32.
                byte[] ct = c.doFinal(key);

                if (ct == null) {
                    Logger.logError(TAG, "Encrypted key is null");
                    res.error = new PCError(46, new IllegalStateException("Encrypted key is null"));
                    return res;
                }

                final Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(kek);
                // The MAC is over key, not ct, so the unwrapping side can verify it after
                // decrypting.
                byte[] calculatedHmac = mac.doFinal(key);

                if (calculatedHmac == null) {
                    Logger.logError(TAG, "Calculated hmac is null");
                    res.error = new PCError(46, new IllegalStateException("Calculated HMAC to be saved is null"));
                    return res;
                }

                if (Logger.errorEnabled) {
                    Logger.logVerbose(TAG, "Calculated HMAC: "   + ByteConverter.byteToHex(calculatedHmac));
                }

                byte[] correctHmac = calculatedHmac;

                // The HMAC goes back through the caller's buffer and the ciphertext through
                // result; the caller must keep both, plus the IV, for decryptWithKey. On any
                // earlier error the buffer is left untouched.
                System.arraycopy(correctHmac, 0, hmac, 0, 32);

                res.result = ct;
            }
        } catch (final NoSuchAlgorithmException e) {
            res.error = new PCError(42, e);
        } catch (final Exception e) {
            Logger.logErrorWithThrowable(TAG, "Failed to encrypt key", e);
            res.error = new PCError(46, e);
        }

        return res;
    }

    @NonNull
    @Override
    public CryptoHelper.CryptographyOperationResult encryptData(@NonNull SecretKey kek, @NonNull byte[] data, @Nullable byte[] iv) {
        final CryptoHelper.CryptographyOperationResult res = new CryptoHelper.CryptographyOperationResult();

        try {
            // Unlike the key methods, no HMAC is produced, so only the ciphertext, the kek and the
            // IV are needed to decrypt.
            if (iv == null || iv.length == 0) {
                Logger.logError(TAG, "IV must be set");
                res.error = new PCError(51,
                        new IllegalArgumentException("IV for data encryption is null"));
            } else {
                final Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(Cipher.ENCRYPT_MODE, kek, new IvParameterSpec(iv));
                byte[] ct = c.doFinal(data);

                if (ct == null) {
                    Logger.logError(TAG, "Encrypted data is null");
                    res.error = new PCError(46, new IllegalStateException("Encrypted data is null"));
                    return res;
                }

                res.result = ct;
            }
        } catch (final NoSuchAlgorithmException e) {
            res.error = new PCError(42, e);
        } catch (final Exception e) {
            Logger.logErrorWithThrowable(TAG, "Failed to encrypt data", e);
            // Failures such as an IV of the wrong length or a kek of unsupported size map to 46.
            res.error = new PCError(46, e);
        }

        return res;
    }

    @NonNull
    @Override
    public CryptoHelper.CryptographyOperationResult decryptData(@NonNull SecretKey kek, @NonNull byte[] data, @Nullable byte[] iv) {
        final CryptoHelper.CryptographyOperationResult res = new CryptoHelper.CryptographyOperationResult();

        try {
            if (iv == null || iv.length == 0) {
                Logger.logError(TAG, "IV must be set");
                res.error = new PCError(51,
                        new IllegalArgumentException("IV for data decryption is null"));
            } else {
                final Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, kek, new IvParameterSpec(iv));
                // Decryption succeeds whenever the padding is valid; a padding failure, the usual
                // result of a wrong kek, is reported below as code 5.
                byte[] pt = c.doFinal(data);

                if (pt == null) {
                    Logger.logError(TAG, "Decrypted data is null");
                    res.error = new PCError(47, new IllegalStateException("Decrypted data is null"));
                    return res;
                }

                res.result = pt;
            }
        } catch (final NoSuchAlgorithmException e) {
            res.error = new PCError(42, e);
        } catch (final BadPaddingException e) {
            Logger.logErrorWithThrowable(TAG, "Bad padding, probably the decryption key is wrong", e);
            res.error = new PCError(5);
        } catch (final Exception e) {
            Logger.logErrorWithThrowable(TAG, "Failed to decrypt data", e);
            // Other failures, such as an IV of the wrong length or ciphertext whose length is not
            // a multiple of 16 bytes, become code 47.
            res.error = new PCError(47, e);
        }

        return res;
    }
}
