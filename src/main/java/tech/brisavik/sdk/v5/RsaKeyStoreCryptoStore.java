/*
 * Keeps byte arrays encrypted under a 2048-bit RSA key pair generated inside the Android Keystore,
 * as a lazily created singleton that fills in the CryptoSessionBase hooks. The Context taken on
 * first creation is needed to build the key-generation spec. wrap takes the inherited mutex, calls
 * isReady to reload the keystore, build a fresh PKCS#1 RSA cipher and create the pair if its alias
 * is absent, and then encrypts with the public key from the entry's certificate. unwrap follows
 * the same steps but decrypts with the private key. Both run the data through cipher streams and
 * rely on the cipher's own padding, so no CryptoHelper padding is applied. A static helper
 * decrypts data under a separate alias using only local objects.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

class RsaKeyStoreCryptoStore extends CryptoSessionBase {
    private static final String TAG = "c";

    private KeyStore keyStore;
    private KeyPairGenerator keyPairGenerator;
    private Cipher cipher;
    private final Context context;

    private static RsaKeyStoreCryptoStore instance;

    /**
     * The Context is captured only when the first instance is built; later calls return that same
     * object.
     */
    public static RsaKeyStoreCryptoStore getInstance() {
        if (instance == null) {
            instance = new RsaKeyStoreCryptoStore(PCSDK.getContext());
        }

        return instance;
    }

    /**
     * Stores the Context that generateKeyPair later passes to the spec builder.
     */
    protected RsaKeyStoreCryptoStore(Context context) {
        super();
        this.context = context;
    }

    // Decrypts data with the hardware key left by PCSDK 4.
    protected static byte[] decodeWithHardwareKey(byte[] data) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            Cipher decryptCipher;
            decryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");

            // If the alias is missing, getEntry gives null and the next call throws; the outer
            // catch turns that into a null result.
            KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("PayControlHWKey", null);

            try {
                RSAPrivateKey privateKey = (RSAPrivateKey) keyEntry.getPrivateKey();
                decryptCipher.init(Cipher.DECRYPT_MODE, privateKey);
            } catch (ClassCastException e) {
                Logger.logErrorWithThrowable(TAG, "Cannot cast key", e);
                // Fallback when the private key is not an RSAPrivateKey: the key is fetched again
                // by alias as a plain Key.
                Key key = keyStore.getKey("PayControlHWKey", null);
                decryptCipher.init(Cipher.DECRYPT_MODE, key);
            }

            // Reads the decrypted bytes one at a time into a list and then copies them into an
            // exact-size array, because the output length is not known in advance.
            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(data), decryptCipher);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }

            byte[] decryptedData;
            decryptedData = new byte[values.size()];
            for (int i = 0; i < decryptedData.length; i++) {
                decryptedData[i] = values.get(i);
            }

            cipherInputStream.close();
            return decryptedData;
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, "Failed to decode data with PCSDK 4 hardware key", e);
            return null;
        }
    }

    private boolean initKeyStore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // As in the AES store, loading with null is required before the Android Keystore can
            // be queried.
            keyStore.load(null);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, "Cannot get KeyStore", e);
            return false;
        }

        return true;
    }

    private boolean initKeyPairGenerator() {
        try {
            keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, "Cannot get KeyPairGenerator", e);
            return false;
        }

        return true;
    }

    private boolean initCipher() {
        try {
            // Asks for a named provider explicitly; if it is absent, getInstance throws and
            // isReady returns false.
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, "Cannot get cipher for " + "RSA/ECB/PKCS1Padding", e);
            return false;
        }

        return true;
    }

    private boolean ensureKey() {
        boolean exist;
        try {
            // Generates a pair only when the alias is absent, so the result is false only if
            // generation fails or the lookup throws.
            exist = keyStore.containsAlias("PCSDKHWKey") || generateKeyPair();
            Logger.logInfo(TAG, "getKey::exist = " + exist);
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, "Cannot get key", e);
            return false;
        }

        return exist;
    }

    private boolean generateKeyPair() {
        if (initKeyPairGenerator()) {
            try {
                // The self-signed certificate that holds the public key is valid from now for 30
                // years, with a fixed subject and serial number 1.
                Calendar startDate = Calendar.getInstance();
                Calendar endDate = Calendar.getInstance();
                endDate.add(Calendar.YEAR, 30);
                KeyPairGeneratorSpec.Builder specBuilder = new KeyPairGeneratorSpec.Builder(context);
                KeyPairGeneratorSpec spec = specBuilder.setAlias("PCSDKHWKey")
                        .setSubject(new X500Principal("CN=PCSDK, O=Android Authority"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(startDate.getTime())
                        .setEndDate(endDate.getTime())
                        .setKeySize(2048).build();
                keyPairGenerator.initialize(spec);
                // The pair is not kept; both keys are fetched again from the keystore entry by
                // alias.
                keyPairGenerator.generateKeyPair();
                Logger.logInfo(TAG, "new RSA key has been generated");
            } catch (Exception e) {
                Logger.logErrorWithThrowable(TAG, "Cannot generate RSA key pair", e);
                return false;
            }
        } else {
            Logger.logError(TAG, "Cannot get KeyPairGenerator");
            return false;
        }

        return true;
    }

    private boolean initCipherMode(int mode) {
        try {
            // Reloads the keystore so the entry is read fresh on each wrap or unwrap; any
            // exception from the init helpers turns into false.
            keyStore.load(null);

            switch (mode) {
                case Cipher.ENCRYPT_MODE:
                    initPublicKeyCipher(mode);
                    break;
                case Cipher.DECRYPT_MODE:
                    initPrivateKeyCipher(mode);
                    break;
                default:
                    return false;
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, "Caught exception while initializing cipher", e);
            return false;
        }

        return true;
    }

    private void initPrivateKeyCipher(int mode) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        // The keystore keeps the private key in a PrivateKeyEntry, so decryption uses that entry's
        // private key.
        KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("PCSDKHWKey", null);
        try {
            RSAPrivateKey privateKey = (RSAPrivateKey) keyEntry.getPrivateKey();
            cipher.init(mode, privateKey);
        } catch (ClassCastException e) {
            Logger.logErrorWithThrowable(TAG, "Cannot cast RSA private key", e);
            // If the cast to RSAPrivateKey fails, the uncast private key from the same entry is
            // used.
            cipher.init(mode, keyEntry.getPrivateKey());
        }
    }

    private void initPublicKeyCipher(int mode) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        // The public key is not stored on its own; it is read from the certificate saved with the
        // private key entry.
        KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("PCSDKHWKey", null);
        try {
            RSAPublicKey publicKey = (RSAPublicKey) keyEntry.getCertificate().getPublicKey();
            cipher.init(mode, publicKey);
        } catch (ClassCastException e) {
            Logger.logErrorWithThrowable(TAG, "Cannot cast RSA public key", e);
            // If the cast to RSAPublicKey fails, the uncast public key from the certificate is
            // used.
            cipher.init(mode, keyEntry.getCertificate().getPublicKey());
        }
    }

    @Override
    protected byte[] wrap(byte[] data) {
        byte[] encodedData = null;

        // Null input returns null without taking the mutex.
        if (data == null) {
            Logger.logError(TAG, "Data is null, nothing to encode, returning null");
            return encodedData;
        }

        mutex.acquireUninterruptibly();

        try {
            if (isReady() && initCipherMode(Cipher.ENCRYPT_MODE)) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
                cipherOutputStream.write(data);
                // Closing the stream finishes the cipher and flushes the encrypted block into
                // outputStream, so toByteArray must come after close.
                cipherOutputStream.close();
                encodedData = outputStream.toByteArray();
            } else {
                Logger.logError(TAG, "Cannot init cipher for encryption");
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, "Caught exception while encoding data", e);
        } finally {
            // Released in finally, so errors in setup or encryption never leave the lock held.
            mutex.release();
        }

        return encodedData;
    }

    @Override
    protected byte[] unwrap(byte[] encodedData) {
        byte[] data = null;

        if (encodedData == null) {
            Logger.logError(TAG, "Encoded data is null, nothing to decode, returning null");
            return data;
        }

        mutex.acquireUninterruptibly();

        try {
            if (isReady() && initCipherMode(Cipher.DECRYPT_MODE)) {
                // No unpad step follows, because PKCS#1 padding is removed by the cipher itself
                // during decryption.
                CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(encodedData), cipher);
                ArrayList<Byte> values = new ArrayList<>();
                int nextByte;
                while ((nextByte = cipherInputStream.read()) != -1) {
                    values.add((byte) nextByte);
                }

                data = new byte[values.size()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = values.get(i);
                }

                // Any exception skips this close and leaves data null, which is what unwrap then
                // returns.
                cipherInputStream.close();
            } else {
                Logger.logError(TAG, "Cannot init cipher for decryption");
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, "Caught exception while decoding data: ", e);
        } finally {
            mutex.release();
        }

        return data;
    }

    @Override
    protected boolean isReady() {
        // Stops at the first failing step; the keystore must be loaded before ensureKey checks or
        // creates the pair.
        return initKeyStore() && initCipher() && ensureKey();
    }

    @Override
    protected boolean deleteInvalidKey() {
        Logger.logInfo(TAG, "deleteInvalidKey");
        if (initKeyStore()) {
            try {
                // After deletion, the next wrap or unwrap generates a new pair through ensureKey,
                // and anything wrapped under the removed pair can no longer be unwrapped.
                keyStore.deleteEntry("PCSDKHWKey");
            } catch (Exception e) {
                Logger.logErrorWithThrowable(TAG, "Caught exception while deleting key", e);
                return false;
            }
        } else {
            Logger.logError(TAG, "Cannot get KeyStore");
            return false;
        }

        return true;
    }
}
