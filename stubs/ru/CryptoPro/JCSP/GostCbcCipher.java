// Stand-in for the vendor GOST provider's cipher (served as "GOST28147/CBC/PKCS5Padding" by ru.CryptoPro.JCSP.JCSP); the algorithms are handed to BouncyCastle.
package ru.CryptoPro.JCSP;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.modes.G3413CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * GOST 28147-89 in CBC mode with PKCS#5 padding, on BouncyCastle's GOST R 34.13-2015 CBC. The IV
 * may be any whole number of 8-byte blocks (the SDK passes 16 bytes); with one block this is
 * plain CBC.
 */
final class GostCbcCipher extends CipherSpi {

    private static final int BLOCK_SIZE = 8;

    private PaddedBufferedBlockCipher cipher;
    private byte[] iv;

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!"CBC".equalsIgnoreCase(mode))
            throw new NoSuchAlgorithmException("Only CBC mode is supported");
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!"PKCS5Padding".equalsIgnoreCase(padding))
            throw new NoSuchPaddingException("Only PKCS5Padding is supported");
    }

    @Override
    protected int engineGetBlockSize() {
        return BLOCK_SIZE;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return cipher == null ? inputLen + BLOCK_SIZE : cipher.getOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
        return iv == null ? null : iv.clone();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        // This is always null in this stub, so Cipher.getParameters gives null even after an IV
        // has been set. The JCA contract keeps null for ciphers that use no parameters, so callers
        // here must take the IV from getIV instead.
        return null;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        if (opmode != Cipher.ENCRYPT_MODE)
            throw new InvalidKeyException("Decryption needs the IV");
        // Encryption without parameters draws a one-block (8-byte) IV here, while the SDK's own
        // calls pass 16 bytes. Decryption without an IV is refused with InvalidKeyException, as
        // Cipher.init asks for ciphers that need parameters.
        byte[] newIv = new byte[BLOCK_SIZE];
        (random != null ? random : new SecureRandom()).nextBytes(newIv);
        try {
            engineInit(opmode, key, new IvParameterSpec(newIv), random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (opmode != Cipher.ENCRYPT_MODE && opmode != Cipher.DECRYPT_MODE)
            throw new InvalidParameterException("Only encryption and decryption are supported");
        if (params == null) {
            engineInit(opmode, key, random);
            return;
        }
        if (!(params instanceof IvParameterSpec))
            throw new InvalidAlgorithmParameterException("IvParameterSpec expected");
        byte[] newIv = ((IvParameterSpec) params).getIV();
        if (newIv.length == 0 || newIv.length % BLOCK_SIZE != 0)
            throw new InvalidAlgorithmParameterException("IV must be a whole number of 8-byte blocks");
        byte[] encodedKey = key instanceof SecretKey ? key.getEncoded() : null;
        if (encodedKey == null || encodedKey.length != 32)
            throw new InvalidKeyException("A 256-bit secret key is needed");

        PaddedBufferedBlockCipher newCipher =
                new PaddedBufferedBlockCipher(new G3413CBCBlockCipher(new GOST28147Engine()), new PKCS7Padding());
        newCipher.init(opmode == Cipher.ENCRYPT_MODE, new ParametersWithIV(new KeyParameter(encodedKey), newIv));
        cipher = newCipher;
        iv = newIv;
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        try {
            engineInit(opmode, key, params == null ? null : params.getParameterSpec(IvParameterSpec.class), random);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(e);
        }
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        byte[] out = new byte[cipher.getUpdateOutputSize(inputLen)];
        try {
            int n = process(input, inputOffset, inputLen, out, 0, false);
            return n == out.length ? out : Arrays.copyOf(out, n);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
        if (output.length - outputOffset < cipher.getUpdateOutputSize(inputLen))
            throw new ShortBufferException();
        try {
            return process(input, inputOffset, inputLen, output, outputOffset, false);
        } catch (ShortBufferException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        byte[] out = new byte[cipher.getOutputSize(inputLen)];
        try {
            int n = process(input, inputOffset, inputLen, out, 0, true);
            return n == out.length ? out : Arrays.copyOf(out, n);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        if (output.length - outputOffset < cipher.getOutputSize(inputLen))
            throw new ShortBufferException();
        try {
            return process(input, inputOffset, inputLen, output, outputOffset, true);
        } catch (ShortBufferException | IllegalBlockSizeException | BadPaddingException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * G3413CBCBlockCipher carries the chain on to the next block only when the output array has
     * room after the block it writes, so the blocks are written to a buffer with a spare block and
     * copied from there.
     */
    private int process(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset, boolean last)
            throws GeneralSecurityException {
        byte[] buffer = new byte[(last ? cipher.getOutputSize(inputLen) : cipher.getUpdateOutputSize(inputLen)) + BLOCK_SIZE];
        try {
            // A decryption whose padding does not check out leaves this method as
            // IllegalArgumentException, not as the BadPaddingException that Cipher.doFinal
            // declares. A caller catching BadPaddingException never sees it in this stub.
            int n = inputLen > 0 ? cipher.processBytes(input, inputOffset, inputLen, buffer, 0) : 0;
            if (last)
                n += cipher.doFinal(buffer, n);
            System.arraycopy(buffer, 0, output, outputOffset, n);
            return n;
        } catch (InvalidCipherTextException e) {
            // a key that does not fit the data, as GostCryptoHelper reads it: a wrong password
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (DataLengthException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        }
    }
}
