/*
 * Keeps byte arrays encrypted under a 256-bit AES key held in the Android Keystore, as a lazily
 * created singleton that fills in the wrap, unwrap, isReady and deleteInvalidKey hooks of
 * CryptoSessionBase. Each wrap or unwrap takes the inherited mutex and then calls isReady. isReady
 * reloads the keystore, builds a fresh cipher and creates the key under its alias if it is
 * missing. The same cipher is then initialized for the requested mode with the stored key. Data is
 * padded by CryptoHelper before encryption and unpadded after decryption. A static helper decrypts
 * data under a separate alias without touching the shared fields or the mutex.
 */
package tech.brisavik.sdk.v5;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

class AesEcbCryptoStore extends CryptoSessionBase {
    /**
     * Replaced on every isReady call; the mutex in wrap and unwrap keeps two calls from using it
     * at once.
     */
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;

    private static AesEcbCryptoStore instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AesEcbCryptoStore getInstance() {
        if (instance == null) {
            instance = new AesEcbCryptoStore();
        }

        return instance;
    }

    protected AesEcbCryptoStore() {
        super();
    }

    private boolean initKeyStore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore must be loaded with a null parameter before aliases or keys can
            // be read from it.
            keyStore.load(null);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("CryptoStoreAESWithECB", "Cannot get KeyStore", e);
            return false;
        }

        return true;
    }

    private boolean initKeyGenerator() {
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (Exception e) {
            Logger.logErrorWithThrowable("CryptoStoreAESWithECB", "Cannot get KeyGenerator", e);
            return false;
        }

        return true;
    }

    private boolean initCipher() {
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (Exception e) {
            Logger.logErrorWithThrowable("CryptoStoreAESWithECB", "Cannot get cipher for " + "AES/ECB/NoPadding", e);
            return false;
        }

        return true;
    }

    // Decrypts data with the hardware key left by PCSDK 4.
    protected static byte[] decodeWithHardwareKey(byte[] data) {
        // Uses its own local keystore and cipher, so it can run without the mutex and without
        // disturbing a wrap or unwrap in progress; any failure, including a missing key, gives
        // null.
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            Cipher decryptCipher = Cipher.getInstance("AES/ECB/NoPadding");
            try {
                SecretKey key = (SecretKey) keyStore.getKey("PayControlHWKey", null);
                decryptCipher.init(Cipher.DECRYPT_MODE, key);
            } catch (ClassCastException e) {
                Logger.logErrorWithThrowable("CryptoStoreAESWithECB", "Cannot cast key", e);
                Key key = keyStore.getKey("PayControlHWKey", null);
                decryptCipher.init(Cipher.DECRYPT_MODE, key);
            }
            // The decrypted bytes still carry the padding added before encryption, so unpadData
            // removes it.
            return CryptoHelper.unpadData(decryptCipher.doFinal(data));
        } catch (Exception e) {
            Logger.logErrorWithThrowable("CryptoStoreAESWithECB", "Failed to decode data with PCSDK 4 hardware key", e);
            return null;
        }
    }

    private boolean ensureKey() {
        try {
            // A key is generated only when the alias is absent; the method returns false only if
            // generation fails or the alias lookup throws.
            if (!keyStore.containsAlias("PCSDKHWKey") && !generateKey()) {
                return false;
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable("CryptoStoreAESWithECB", "Cannot get key", e);
            return false;
        }

        return true;
    }

    private boolean generateKey() {
        if (initKeyGenerator()) {
            try {
                // A keystore AES key only allows the block mode and padding listed in its spec,
                // and ECB gives the same output for the same input, so randomized encryption must
                // be turned off for the key to be usable here.
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("PCSDKHWKey",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                        .setRandomizedEncryptionRequired(false).setKeySize(256).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
                keyGenerator.init(builder.build());
                // The returned key is not kept; later calls fetch it again from the keystore by
                // its alias.
                keyGenerator.generateKey();
            } catch (Exception e) {
                Logger.logErrorWithThrowable("CryptoStoreAESWithECB", "Cannot generate AES key", e);
                return false;
            }
        } else {
            Logger.logError("CryptoStoreAESWithECB", "Cannot get KeyGenerator");
            return false;
        }

        return true;
    }

    private boolean initCipherMode(int mode) {
        try {
            // The keystore is reloaded before each use so the key is read fresh, for example after
            // deleteInvalidKey has removed it and ensureKey has made a new one.
            keyStore.load(null);

            switch (mode) {
                case Cipher.ENCRYPT_MODE:
                    initEncryptCipher(mode);
                    break;
                case Cipher.DECRYPT_MODE:
                    initDecryptCipher(mode);
                    break;
                // Any mode other than encrypt or decrypt is rejected before the cipher is touched.
                default:
                    return false;
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable("CryptoStoreAESWithECB", "Caught exception while initializing cipher", e);
            return false;
        }

        return true;
    }

    private void initDecryptCipher(int mode) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            SecretKey key = (SecretKey) keyStore.getKey("PCSDKHWKey", null);
            cipher.init(mode, key);
        } catch (ClassCastException e) {
            Logger.logErrorWithThrowable("CryptoStoreAESWithECB", "Cannot cast key", e);
            Key key = keyStore.getKey("PCSDKHWKey", null);
            cipher.init(mode, key);
        }
    }

    private void initEncryptCipher(int mode) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            SecretKey key = (SecretKey) keyStore.getKey("PCSDKHWKey", null);
            cipher.init(mode, key);
        } catch (ClassCastException e) {
            Logger.logErrorWithThrowable("CryptoStoreAESWithECB", "Cannot cast key", e);
            Key key = keyStore.getKey("PCSDKHWKey", null);
            cipher.init(mode, key);
        }
    }

    @Override
    protected byte[] wrap(byte[] data) {
        byte[] encodedData = null;

        // Null input returns null without taking the mutex.
        if (data == null) {
            Logger.logError("CryptoStoreAESWithECB", "Data is null, nothing to encode, returning null");
            return encodedData;
        }

        // The lock is released in the finally block, so an exception does not leave it held.
        mutex.acquireUninterruptibly();

        try {
            if (isReady() && initCipherMode(Cipher.ENCRYPT_MODE)) {
                // The cipher adds no padding of its own and needs whole AES blocks, so padData
                // reshapes the input using the size argument 32 before encryption.
                data = CryptoHelper.padData(data, 32);
                encodedData = cipher.doFinal(data);
            } else {
                Logger.logError("CryptoStoreAESWithECB", "Cannot init cipher for encryption");
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable("CryptoStoreAESWithECB", "Caught exception while encoding data", e);
        } finally {
            mutex.release();
        }

        return encodedData;
    }

    @Override
    protected byte[] unwrap(byte[] encodedData) {
        byte[] data = null;

        if (encodedData == null) {
            Logger.logError("CryptoStoreAESWithECB", "Encoded data is null, nothing to decode, returning null");
            return data;
        }

        mutex.acquireUninterruptibly();

        try {
            // Any failure, whether in setup or in doFinal, is logged and leaves data null.
            if (isReady() && initCipherMode(Cipher.DECRYPT_MODE)) {
                data = cipher.doFinal(encodedData);
                data = CryptoHelper.unpadData(data);
            } else {
                Logger.logError("CryptoStoreAESWithECB", "Cannot init cipher for decryption");
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable("CryptoStoreAESWithECB", "Caught exception while decoding data: ", e);
        } finally {
            mutex.release();
        }

        return data;
    }

    @Override
    protected boolean isReady() {
        // The order matters: the keystore must be loaded before ensureKey queries it. The chain
        // stops at the first failure, and a fresh cipher is created on every call.
        return initKeyStore() && initCipher() && ensureKey();
    }

    @Override
    protected boolean deleteInvalidKey() {
        if (initKeyStore()) {
            try {
                // After deletion, the next wrap or unwrap regenerates the key through ensureKey,
                // and data encrypted under the removed key can no longer be unwrapped.
                keyStore.deleteEntry("PCSDKHWKey");
            } catch (Exception e) {
                Logger.logErrorWithThrowable("CryptoStoreAESWithECB", "Caught exception while deleting key", e);
                return false;
            }
        } else {
            Logger.logError("CryptoStoreAESWithECB", "Cannot get KeyStore");
            return false;
        }

        return true;
    }
}
