// Stand-in for the confirmation server, for the example and tests: the server side of the SDK's
// Western crypto (SHA-256, HMAC-SHA256, PBKDF2 over raw bytes, the key blobs of the import formats,
// ECDSA P-256 verification).
package server;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {
    static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {
    }

    public static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) if (p != null) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    public static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) if (p != null) md.update(p);
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] p : parts) if (p != null) mac.update(p);
            return mac.doFinal();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** PBKDF2-HMAC-SHA256, one 32-byte block, password taken as raw bytes (as the SDK's computeBlock). */
    public static byte[] pbkdf2(byte[] password, byte[] salt, int iterations) {
        byte[] u = hmac(password, salt, new byte[] {0, 0, 0, 1});
        byte[] t = u.clone();
        for (int k = 1; k < iterations; k++) {
            u = hmac(password, u);
            for (int j = 0; j < t.length; j++) t[j] ^= u[j];
        }
        return t;
    }

    /** KEK of the import formats: PBKDF2(password, UTF-8 userId, 2000). */
    public static byte[] kek(byte[] password, String userId) {
        return pbkdf2(password, utf8(userId), 2000);
    }

    /** Legacy blob (key version below 6): AES-256/ECB/NoPadding(kek, key) || HMAC(kek, key); key is 64 bytes. */
    public static byte[] legacyBlob(byte[] kek, byte[] keyValue) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "AES"));
            return concat(c.doFinal(keyValue), hmac(kek, keyValue));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Key version 6 blob: {data: AES-256/CBC/PKCS5(kek, iv, key), iv, hmac: HMAC(kek, key)}. */
    public static byte[][] v6Blob(byte[] kek, byte[] keyValue) {
        try {
            byte[] iv = random(16);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "AES"), new IvParameterSpec(iv));
            return new byte[][] {c.doFinal(keyValue), iv, hmac(kek, keyValue)};
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Public key from the lowercase hex of its X.509 SubjectPublicKeyInfo, as the SDK sends it. */
    public static PublicKey ecPublicKey(String hex) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(fromHex(hex)));
    }

    /** ECDSA over data with SHA-256; the signature is hex DER. */
    public static boolean verify(PublicKey key, byte[] data, String signatureHex) {
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(key);
            s.update(data);
            return s.verify(fromHex(signatureHex));
        } catch (Exception e) {
            return false;
        }
    }

    /** Big-endian bytes of a long, leading zero bytes dropped (ByteConverter.longToBytes). */
    public static byte[] minimalBE(long v) {
        byte[] full = java.nio.ByteBuffer.allocate(8).putLong(v).array();
        int k = 0;
        while (k < full.length && full[k] == 0) k++;
        return java.util.Arrays.copyOfRange(full, k, full.length);
    }

    /** Eight big-endian bytes of a long. */
    public static byte[] fullBE(long v) {
        return java.nio.ByteBuffer.allocate(8).putLong(v).array();
    }

    public static byte[] utf8(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        return sb.toString();
    }

    public static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("odd hex length");
        byte[] b = new byte[hex.length() / 2];
        for (int k = 0; k < b.length; k++) {
            int hi = Character.digit(hex.charAt(2 * k), 16), lo = Character.digit(hex.charAt(2 * k + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("bad hex");
            b[k] = (byte) ((hi << 4) | lo);
        }
        return b;
    }

    public static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    public static byte[] fromB64(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    /** Constant-time comparison. */
    public static boolean same(byte[] a, byte[] b) {
        return a != null && b != null && MessageDigest.isEqual(a, b);
    }
}
