/*
 * Provides static helpers over WesternCryptoHelper for session keys and password-based encryption.
 * A caller derives a handle from an id with toHandle, creates a key pair under that handle and
 * then signs with it. sign finds the key only through HandleReleaser, so it returns null for a
 * handle that was never registered. encrypt and decrypt need the same password, salt and hmac
 * flag, because the key is derived from the password and salt.
 */
package tech.brisavik.sdk.v5;

import java.nio.ByteBuffer;

import javax.crypto.SecretKey;

/**
 * The KYC session keys: an EC key pair per session, kept under a handle in HandleReleaser (by its
 * KeyStore alias or, without a KeyStore, by its private key), signatures in hex, and the
 * password-wrapping of an exported private key.
 */
final class Signer {

    interface KeyPairCallback {
        void success(byte[] publicKey, long handle);
    }

    private Signer() {
    }

    /** A positive handle derived from the SHA-256 of the given id. */
    static long toHandle(String id) {
        // The same id always gives the same handle. Masking with Long.MAX_VALUE clears the sign
        // bit of the first eight hash bytes, so the result is never negative: first bytes
        // 0x8000000000000000 give 0.
        return ByteBuffer.wrap(checksumBytes(id.getBytes())).getLong() & Long.MAX_VALUE;
    }

    /** Returns 0 on success, else the PCError code of the failure. */
    static int createKeyPair(long handle, KeyPairCallback callback) {
        // The callback runs only on success and only after the key is registered, so sign can
        // already use the handle inside success.
        CryptoHelper.KeyPairGenerationResult result = WesternCryptoHelper.getInstance().generateKeyPair(null);
        if (result.error != null) {
            return result.error.getType();
        }
        HandleReleaser.register(handle, result.keyAlias, result.privateKey);
        callback.success(result.publicKey, handle);
        return 0;
    }

    /** The signature (SHA256withECDSA) in hex, or null if the handle holds no key or signing fails. */
    static String sign(long handle, PCDataProvider data) {
        HandleReleaser.KeyEntry entry = HandleReleaser.getEntry(handle);
        if (entry == null) {
            return null;
        }
        CryptoHelper.CryptographyOperationResult result = WesternCryptoHelper.getInstance()
                .generateSignature(entry.getAlias(), entry.getKey(), null, data, false, false);
        // A failed signature returns null, the same as an unknown handle, so callers cannot tell
        // the two cases apart.
        return result.error != null ? null : ByteConverter.byteToHex(result.result);
    }

    static byte[] getPublicKey(String alias) {
        return WesternCryptoHelper.getInstance().getPublicKey(alias).result;
    }

    /** AES under the PBKDF2 key of (password, salt); with hmac, an HMAC-SHA256 is appended and checked. */
    static byte[] encrypt(String password, byte[] salt, byte[] data, boolean hmac) {
        SecretKey kek = WesternCryptoHelper.getInstance().generateKEKFromPassword(password.getBytes(), salt).key;
        if (kek == null) {
            return null;
        }
        return (hmac ? WesternCryptoHelper.getInstance().encryptWithKey(kek, data, null, null)
                : WesternCryptoHelper.getInstance().encryptData(kek, data, null)).result;
    }

    static byte[] decrypt(String password, byte[] salt, byte[] data, boolean hmac) {
        SecretKey kek = WesternCryptoHelper.getInstance().generateKEKFromPassword(password.getBytes(), salt).key;
        if (kek == null) {
            return null;
        }
        return (hmac ? WesternCryptoHelper.getInstance().decryptWithKey(kek, data, null, null)
                : WesternCryptoHelper.getInstance().decryptData(kek, data, null)).result;
    }

    static String checksum(byte[] data) {
        return ByteConverter.byteToHex(checksumBytes(data));
    }

    static boolean verifyChecksum(String checksum, byte[] data) {
        return WesternCryptoHelper.getInstance().validateCheckSum(checksum, data);
    }

    private static byte[] checksumBytes(byte[] data) {
        return WesternCryptoHelper.getInstance().generateHash(data).result;
    }
}
