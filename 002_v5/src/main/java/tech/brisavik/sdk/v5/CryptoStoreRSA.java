/*
 * Encrypts and decrypts byte arrays with a 2048-bit RSA key pair kept in the Android keystore
 * under the inherited KEY_ALIAS. Encryption uses the public key taken from the pair's self-signed
 * certificate, and decryption uses the private key. Each encode or decode call holds the inherited
 * cipherSemaphore while it runs prepare, then initCipher for the direction, then streams the data
 * through sCipher. The Context given at construction serves only key generation.
 */
package tech.brisavik.sdk.v5;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

/**
 * RSA-based store implementation.
 * <p>
 * User credentials stored on device are encrypted with RSA, keeping keys in system keystore.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
class CryptoStoreRSA extends CryptoStore {

    private static final String TAG = "CryptoStoreRSA";
    private KeyPairGenerator sKeyGenerator;
    private KeyStore sKeyStore;
    private Cipher sCipher;
    /**
     * Resolves to "RSA/ECB/PKCS1Padding". With a 2048-bit key one block takes at most 245 input
     * bytes (256 minus 11 bytes of padding) and gives 256 bytes of output.
     */
    private static final String CIPHER_ALG = KeyProperties.KEY_ALGORITHM_RSA + "/"
            + KeyProperties.BLOCK_MODE_ECB + "/"
            + KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1;
    /**
     * Needed only by generateNewKey, because KeyPairGeneratorSpec.Builder requires a Context.
     */
    private Context context;

    protected CryptoStoreRSA(Context context) {
        this.context = context;
    }

    private boolean getKeyStore() {
        try {
            sKeyStore = KeyStore.getInstance("AndroidKeyStore");
            sKeyStore.load(null);
        } catch (KeyStoreException | IOException
                | NoSuchAlgorithmException | CertificateException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean getKeyGenerator() {
        try {
            sKeyGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA,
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
            // The cipher is requested from the "AndroidOpenSSL" provider by name. If that provider
            // is missing, NoSuchProviderException makes prepare fail.
            sCipher = Cipher.getInstance(CIPHER_ALG, "AndroidOpenSSL");
        } catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Generates the pair only when the alias is absent. The logged "exist" value is true both when
     * the key was already there and when it was just created, and false only when generation
     * failed.
     */
    private boolean getKey() {
        try {
            boolean result = true;
            if (!sKeyStore.containsAlias(KEY_ALIAS)) {
                if (!generateNewKey()) {
                    result = false;
                }
            }
            LogSystem.i(TAG, "getKey::exist = " + result);
            return result;
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean generateNewKey() {
        if (!getKeyGenerator()) {
            return false;
        }
        try {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 30);
            X500Principal principal = new X500Principal("CN=PCSDK, O=Android Authority");
            int keysize = 2048;
            // The spec wraps the pair in a self-signed certificate with this subject, serial
            // number 1 and a validity from now to 30 years later. initialize and generateKeyPair
            // then store both keys under KEY_ALIAS.
            KeyPairGeneratorSpec paramSpec = new KeyPairGeneratorSpec
                    .Builder(context)
                    .setAlias(KEY_ALIAS)
                    .setSubject(principal)
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .setKeySize(keysize)
                    .build();
            sKeyGenerator.initialize(paramSpec);
            sKeyGenerator.generateKeyPair();
            LogSystem.i(TAG, "new RSA key has been generated");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reloads the keystore and initialises sCipher for the given direction. Other modes return
     * false, and any exception, including a failed cast below, is logged and returns false.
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
        // The entry must be a PrivateKeyEntry holding an RSA key; otherwise the casts throw and
        // initCipher reports failure.
        KeyStore.PrivateKeyEntry prvkey = (KeyStore.PrivateKeyEntry) sKeyStore.getEntry(KEY_ALIAS,
                null);
        RSAPrivateKey privateKey = (RSAPrivateKey) prvkey.getPrivateKey();
        sCipher.init(mode, privateKey);
    }

    private void initEncodeCipher(int mode) throws Exception {
        KeyStore.PrivateKeyEntry prvkey = (KeyStore.PrivateKeyEntry) sKeyStore.getEntry(KEY_ALIAS,
                null);
        // The public half is read from the entry's certificate rather than stored on its own.
        RSAPublicKey publicKey = (RSAPublicKey) prvkey.getCertificate().getPublicKey();
        sCipher.init(mode, publicKey);
    }

    @Override
    protected byte[] encode(byte[] data) {
        if (data == null) {
            return data;
        }
        cipherSemaphore.acquireUninterruptibly();
        try {
            if (!prepare()) {
                return null;
            }
            if (!initCipher(Cipher.ENCRYPT_MODE)) {
                return null;
            }
            // Closing the CipherOutputStream runs doFinal and writes the encrypted block into
            // outputStream, so toByteArray must come after close. Example: a 32-byte input yields
            // 256 bytes.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(
                    outputStream, sCipher);
            cipherOutputStream.write(data);
            cipherOutputStream.close();
            return outputStream.toByteArray();
        } catch (IOException e) {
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
            if (!prepare()) {
                return null;
            }
            if (!initCipher(Cipher.DECRYPT_MODE)) {
                return null;
            }

            // CipherInputStream decrypts as it is read. Bytes are gathered one at a time until
            // read returns -1, then copied from the boxed list into a plain array of the same
            // size.
            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(encoded), sCipher);
            ArrayList<Byte> values = new ArrayList<>();
            int nextbyte;
            while ((nextbyte = cipherInputStream.read()) != -1) {
                values.add((byte) nextbyte);
            }

            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }
            cipherInputStream.close();
            return bytes;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            cipherSemaphore.release();
        }
    }

    @Override
    protected boolean prepare() {
        // getKeyStore must run first because getKey queries sKeyStore, and the && chain stops at
        // the first failure.
        return (getKeyStore() && getCipher() && getKey());
    }

    @Override
    protected boolean deleteInvalidKey() {
        LogSystem.i(TAG, "deleteInvalidKey");
        // Removing the pair makes the next prepare generate a new one, and earlier ciphertext then
        // cannot be decrypted. Returns true only if the keystore loaded and deleteEntry did not
        // throw.
        if (getKeyStore()) {
            try {
                sKeyStore.deleteEntry(KEY_ALIAS);
            } catch (KeyStoreException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }
}
