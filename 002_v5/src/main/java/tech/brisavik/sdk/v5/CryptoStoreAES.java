/*
 * Encrypts and decrypts byte arrays with a 256-bit AES key kept in the Android keystore under the
 * inherited KEY_ALIAS. Each encode or decode call holds the inherited cipherSemaphore while it
 * runs three steps: prepare loads the keystore, creates the cipher and creates the key if absent;
 * initCipher sets the direction; one doFinal does the work. Plaintext is padded through
 * CryptoHelper before encryption and unpadded after decryption.
 */
package tech.brisavik.sdk.v5;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * AES-based store implementation. Available since Android M.
 * <p>
 * User credentials stored on device are encrypted with AES, encryption key kept in system keystore.
 */
@TargetApi(Build.VERSION_CODES.M)
class CryptoStoreAES extends CryptoStore {

    private static final String TAG = "CryptoStoreAES";

    private KeyGenerator sKeyGenerator;
    private KeyStore sKeyStore;
    private Cipher sCipher;
    /**
     * Resolves to "AES/ECB/NoPadding". The cipher adds no padding, so each doFinal input must be a
     * whole number of 16-byte AES blocks, which encode's padding provides.
     */
    private static final String CIPHER_ALG = KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_ECB + "/"
            + KeyProperties.ENCRYPTION_PADDING_NONE;

    protected CryptoStoreAES() {
    }

    /**
     * load(null) must run before any alias can be queried. Any exception is printed and becomes
     * false, which stops prepare.
     */
    private boolean getKeyStore() {
        try {
            sKeyStore = KeyStore.getInstance("AndroidKeyStore");
            sKeyStore.load(null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean getKeyGenerator() {
        try {
            sKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @SuppressLint("GetInstance")
    private boolean getCipher() {
        try {
            sCipher = Cipher.getInstance(CIPHER_ALG);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Generates the key only when the alias is absent, so an existing key, and the data it
     * encrypted, stay usable across calls.
     */
    private boolean getKey() {
        try {
            if (!sKeyStore.containsAlias(KEY_ALIAS)) {
                if (!generateNewKey()) {
                    return false;
                }
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean generateNewKey() {
        if (!getKeyGenerator()) {
            return false;
        }
        try {
            // The key is limited to ECB and no padding to match CIPHER_ALG, because a keystore key
            // refuses a cipher it was not generated for. Randomized encryption is switched off
            // because ECB takes no IV, and without this the keystore would refuse to encrypt.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                    .setRandomizedEncryptionRequired(false)
                    .setKeySize(256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);

            sKeyGenerator.init(builder.build());
            sKeyGenerator.generateKey();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reloads the keystore and initialises sCipher with the stored key. Modes other than encrypt
     * and decrypt return false, and exceptions such as a missing key are logged only when
     * LogSystem logging is on.
     */
    private boolean initCipher(int mode) {
        try {
            sKeyStore.load(null);

            switch (mode) {
                case (Cipher.ENCRYPT_MODE):
                    initEncodeCipher(mode);
                    break;
                case (Cipher.DECRYPT_MODE):
                    initDecodeCipher(mode);
                    break;
                default:
                    return false;
            }

            return true;
        } catch (Exception e) {
            LogSystem.e(TAG, "Caught exception while initializing cipher", e);
            return false;
        }
    }

    private void initDecodeCipher(int mode) throws Exception {
        try {
            SecretKey secretKey = (SecretKey) sKeyStore.getKey(KEY_ALIAS, null);
            sCipher.init(mode, secretKey);
        } catch (ClassCastException e) {
            // Fall back to the stored key as a plain Key
            sCipher.init(mode, sKeyStore.getKey(KEY_ALIAS, null));
        }
    }

    private void initEncodeCipher(int mode) throws Exception {
        try {
            SecretKey secretKey = (SecretKey) sKeyStore.getKey(KEY_ALIAS, null);
            sCipher.init(mode, secretKey);
        } catch (ClassCastException e) {
            // Fall back to the stored key as a plain Key
            sCipher.init(mode, sKeyStore.getKey(KEY_ALIAS, null));
        }
    }

    @Override
    protected byte[] encode(byte[] data) {
        if (data == null) {
            return data;
        }
        cipherSemaphore.acquireUninterruptibly();
        try {
            // The || short-circuits, so initCipher runs only after prepare has loaded the
            // keystore, built sCipher and made sure the key exists.
            if (!prepare() || !initCipher(Cipher.ENCRYPT_MODE)) {
                return null;
            }

            // Pad data to a 32 byte block length
            byte[] paddedData = CryptoHelper.padData(data, 32);
            return sCipher.doFinal(paddedData);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            return null;
        } finally {
            cipherSemaphore.release();
        }
    }

    @Override
    protected byte[] decode(byte[] encoded) {
        if (encoded == null) {
            return encoded;
        }
        cipherSemaphore.acquireUninterruptibly();
        try {
            if (!prepare() || !initCipher(Cipher.DECRYPT_MODE)) {
                return null;
            }

            // Input whose length is not a multiple of 16 makes doFinal throw
            // IllegalBlockSizeException, which is returned as null. The decrypted bytes still
            // carry encode's padding, which unpadData removes.
            byte[] raw = sCipher.doFinal(encoded);
            return CryptoHelper.unpadData(raw);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            return null;
        } finally {
            cipherSemaphore.release();
        }
    }

    @Override
    protected boolean prepare() {
        // Order matters: getKey reads the sKeyStore that getKeyStore sets, and the first false
        // ends the chain.
        return (getKeyStore() && getCipher() && getKey());
    }

    @Override
    protected boolean deleteInvalidKey() {
        // Deleting the alias makes the next prepare generate a fresh key, after which data
        // encrypted with the old key can no longer be decoded. Returns true only when loading and
        // deleting both succeed.
        if (getKeyStore()) {
            try {
                sKeyStore.deleteEntry(KEY_ALIAS);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }
}
