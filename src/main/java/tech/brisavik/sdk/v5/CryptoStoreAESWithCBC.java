/*
 * Encrypts and decrypts small blobs with a 256-bit AES key kept in the Android Keystore under a
 * fixed alias. It uses CBC without cipher padding, its own 32-byte padding, and one IV stored in
 * the app's SharedPreferences. On each wrap or unwrap the call holds the inherited mutex, then
 * isReady loads the keystore, gets a cipher and makes sure the key exists. initCipher then binds
 * key and IV to the shared cipher before doFinal runs. The key and the stored IV must stay paired:
 * data encrypted before deleteInvalidKey cannot be decrypted after it, because both are replaced.
 */
package tech.brisavik.sdk.v5;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

@TargetApi(Build.VERSION_CODES.M)
public class CryptoStoreAESWithCBC extends CryptoSessionBase {

    /**
     * Lazily created shared instance; the protected constructor also lets package code and
     * subclasses create their own.
     */
    private static CryptoStoreAESWithCBC instance = null;

    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    /**
     * IV cached after its first load or generation, so SharedPreferences is read once per instance
     * until deleteInvalidKey clears it.
     */
    private byte[] iv = null;

    public static CryptoStoreAESWithCBC getInstance() {
        if (instance == null)
            instance = new CryptoStoreAESWithCBC();
        return instance;
    }

    protected CryptoStoreAESWithCBC() {}

    /**
     * One cipher object is re-initialised on every operation, which is why wrap and unwrap hold
     * the mutex across init and doFinal.
     */
    private Cipher cipher;

    private boolean loadKeyStore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return true;
        } catch (Exception exception) {
            Logger.logErrorWithThrowable("CryptoStoreAESWithCBC", "Cannot get KeyStore", exception);
        }
        return false;
    }

    private boolean initKeyGenerator() {
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            return true;
        } catch (Exception exception) {
            Logger.logErrorWithThrowable("CryptoStoreAESWithCBC", "Cannot get KeyGenerator", exception);
        }
        return false;
    }

    private boolean getCipherInstance() {
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            return true;
        } catch (Exception exception) {
            Logger.logErrorWithThrowable("CryptoStoreAESWithCBC", "Cannot get cipher for AES/CBC/NoPadding", exception);
        }
        return false;
    }

    private boolean ensureKey() {
        try {
            // An existing key is reused; a new one is generated only when the alias is absent, so
            // earlier ciphertext stays decryptable.
            if (keyStore.containsAlias("PCSDKv56-KEY")) {
                return true;
            }
            if (!generateKey()) {
                return false;
            }
            return true;
        } catch (Exception exception) {
            Logger.logErrorWithThrowable("CryptoStoreAESWithCBC", "Cannot get key", exception);
        }
        return false;
    }

    private boolean generateKey() {
        if (initKeyGenerator()) {
            try {
                keyGenerator.init(new KeyGenParameterSpec.Builder("PCSDKv56-KEY", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setRandomizedEncryptionRequired(false)
                        .setKeySize(256)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                keyGenerator.generateKey();
                return true;
            } catch (Exception exception) {
                Logger.logErrorWithThrowable("CryptoStoreAESWithCBC", "Cannot generate AES key", exception);
            }
        } else {
            Logger.logError("CryptoStoreAESWithCBC", "Cannot get KeyGenerator");
        }
        return false;
    }

    private boolean initCipher(int mode) {
        try {
            // The keystore is reloaded before each key lookup; the key itself is fetched fresh in
            // the init helpers.
            keyStore.load(null);

            switch (mode) {
                case Cipher.ENCRYPT_MODE:
                    initEncryptCipher(mode);
                    break;
                case Cipher.DECRYPT_MODE:
                    initDecryptCipher(mode);
                    break;
                // Any mode other than encrypt or decrypt makes initCipher return false instead of
                // touching the cipher.
                default:
                    return false;
            }

            return true;
        } catch (Exception exception) {
            Logger.logErrorWithThrowable("CryptoStoreAESWithCBC", "Caught exception while initializing cipher", exception);
        }
        return false;
    }

    private void initDecryptCipher(int mode) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {

        try {
            SecretKey key = (SecretKey) keyStore.getKey("PCSDKv56-KEY", null);
            cipher.init(mode, key, new IvParameterSpec(getIv()));
        } catch(ClassCastException e) {
            Logger.logErrorWithThrowable("CryptoStoreAESWithCBC", "Cannot cast key", e);
            cipher.init(mode, keyStore.getKey("PCSDKv56-KEY", null), new IvParameterSpec(getIv()));
        }
    }

    private void initEncryptCipher(int mode) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            SecretKey key = (SecretKey) keyStore.getKey("PCSDKv56-KEY", null);
            cipher.init(mode, key, new IvParameterSpec(getIv()));
        } catch(ClassCastException e) {
            Logger.logErrorWithThrowable("CryptoStoreAESWithCBC", "Cannot cast key", e);
            cipher.init(mode, keyStore.getKey("PCSDKv56-KEY", null), new IvParameterSpec(getIv()));
        }
    }

    private byte[] getIv() {
        if (iv == null) {
            try {
                SharedPreferences prefs = PCSDK.getContext().getSharedPreferences(BuildConfig.LIBRARY_PACKAGE_NAME, Context.MODE_PRIVATE);
                String ivBase64 = prefs.getString("pcsdk_iv", null);
                // First use generates 16 random bytes, the AES block size, and persists them with
                // commit, which writes synchronously before encryption proceeds. Later runs decode
                // the same value.
                if (ivBase64 == null) {
                    Logger.logWarning("CryptoStoreAESWithCBC", "IV not found in shared preferences, generating a new one");
                    iv = new byte[16];
                    SecureRandom rng = new SecureRandom();
                    rng.nextBytes(iv);
                    boolean result = prefs.edit().putString("pcsdk_iv", ByteConverter.byteToBase64String(iv)).commit();
                    Logger.logInfo("CryptoStoreAESWithCBC", "IV saved to shared prefs: " + result);
                    if (Logger.errorEnabled)
                        Logger.logVerbose("CryptoStoreAESWithCBC", "Generated IV: " + ByteConverter.byteToHex(iv));
                } else {
                    iv = ByteConverter.base64ToByte(ivBase64);
                }
            } catch (Exception exception) {
                Logger.logErrorWithThrowable("CryptoStoreAESWithCBC", "Failed to get IV", exception);
            }
        }
        // If loading failed, iv stays null; creating the IvParameterSpec from it then throws, and
        // initCipher catches that and returns false.
        if (iv == null) {
            Logger.logError("CryptoStoreAESWithCBC", "IV is null");
        }

        Logger.logInfo("CryptoStoreAESWithCBC", "IV for cipher: " + ByteConverter.byteToHex(iv));
        return iv;
    }

    // pads data to a multiple of 32 bytes, every padding byte holds the padding length
    private byte[] padData(byte[] data) {
        int length = data.length;
        // Always adds 1 to 32 bytes: 40 bytes get 24 bytes of value 24 (total 64), and exactly 32
        // bytes get a full 32 bytes of value 32, so the last byte can always be read as the pad
        // count.
        int paddingSize = length % 32 == 0 ? 32 : 32 - (length % 32);

        byte[] dataPadded = new byte[length + paddingSize];
        Arrays.fill(dataPadded, (byte) paddingSize);
        System.arraycopy(data, 0, dataPadded, 0, data.length);

        return dataPadded;
    }

    private byte[] unpadData(byte[] data) {
        int length = data.length;

        // Reads the pad count from the final byte and drops that many bytes; for the 64-byte
        // example, the last byte 24 leaves the original 40.
        byte[] result = new byte[length - data[length - 1]];
        System.arraycopy(data, 0, result, 0, result.length);
        return result;
    }

    @Override
    protected byte[] wrap(byte[] data) {
        if (data == null) {
            Logger.logError("CryptoStoreAESWithCBC", "Data is null, nothing to encode, returning null");
            return null;
        }

        mutex.acquireUninterruptibly();

        try {
            try {
                // isReady runs first so the keystore, cipher and key exist before initCipher uses
                // them; any failure yields null.
                if(isReady() && initCipher(Cipher.ENCRYPT_MODE)) {
                    return cipher.doFinal(padData(data));
                } else {
                    Logger.logError("CryptoStoreAESWithCBC", "Cannot init cipher for encryption");
                }
            } catch (Exception exception) {
                Logger.logErrorWithThrowable("CryptoStoreAESWithCBC", "Caught exception while encoding data", exception);
            }

            return null;
        }
        finally {
            mutex.release();
        }
    }

    @Override
    protected byte[] unwrap(byte[] encoded) {
        if (encoded == null) {
            Logger.logError("CryptoStoreAESWithCBC", "Encoded data is null, nothing to decode, returning null");
            return null;
        }

        mutex.acquireUninterruptibly();

        try {
            try {
                if(isReady() && initCipher(Cipher.DECRYPT_MODE)) {
                    // Padding is removed after decryption, matching padData in wrap.
                    return unpadData(cipher.doFinal(encoded));
                } else {
                    Logger.logError("CryptoStoreAESWithCBC", "Cannot init cipher for decryption");
                    return null;
                }
            } catch (Exception exception) {
                Logger.logErrorWithThrowable("CryptoStoreAESWithCBC", "Caught exception while decoding data: ", exception);
            }

            return null;
        }
        finally {
            mutex.release();
        }
    }


    @Override
    protected boolean isReady() {
        // Short-circuit order matters: ensureKey needs the keystore loaded by the first call.
        return loadKeyStore() && getCipherInstance() && ensureKey();
    }

    @Override
    protected boolean deleteInvalidKey() {
        if (loadKeyStore()) {
            try {
                keyStore.deleteEntry("PCSDKv56-KEY");
                // The IV is removed together with the key and the cache is cleared, so the next
                // getIv generates a fresh one for the new key. apply writes asynchronously.
                PCSDK.getContext().getSharedPreferences(BuildConfig.LIBRARY_PACKAGE_NAME, Context.MODE_PRIVATE).edit().remove("pcsdk_iv").apply();
                iv = null;
                return true;
            } catch (Exception exception) {
                Logger.logErrorWithThrowable("CryptoStoreAESWithCBC", "Caught exception while deleting key", exception);
            }
        } else {
            Logger.logError("CryptoStoreAESWithCBC", "Cannot get KeyStore");
        }
        return false;
    }
}
