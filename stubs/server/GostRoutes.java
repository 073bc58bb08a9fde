// Part of the stand-in confirmation server for the example and tests: GOST users (type 1, key
// version 6). It issues their JSON v3 import value (kHMAC || kAuth under GOST 28147-89 CBC with a
// KEK from PBKDF2 over HMAC GOST R 34.11-2012, as GostCryptoHelper reads it) and does the server's
// GOST side with BouncyCastle: the request HMAC, confirm codes, and GOST R 34.10-2012 signatures
// checked with the public key the user registered.
package server;

import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;

import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Marks a user as GOST through its gost flag, and mac and verify pick the GOST helpers here or
 * Crypto's by that flag. json starts from the user's existing JSON value and drops key_content. It
 * derives the KEK from the activation code and the user id, then puts in the encrypted key, its IV
 * and the HMAC. cbc pads 1 to 8 bytes: a 64-byte key becomes 72 bytes, the last eight of value 8.
 * With a 16-byte IV, blocks 0 and 1 are XORed with the IV halves and each later block with the
 * ciphertext two blocks back.
 */
public final class GostRoutes {
    private static final Provider BC = new BouncyCastleProvider();

    private GostRoutes() {
    }

    /** Issues a user whose keys are GOST keys: its import value is {@link #json}, its codes and signatures are GOST ones. */
    public static ServerUser issueUser(ConfirmationServer s, String systemId, String userId) {
        ServerUser u = s.issueUser(systemId, userId, 0);
        u.gost = true;
        return u;
    }

    /** JSON v3 import value: type 1, key version 6, the key value encrypted with the activation code's KEK. */
    public static String json(ServerUser u) {
        synchronized (u) {
            Map<String, Object> m = Json.parseObject(u.jsonRaw());
            m.remove("key_content");
            byte[] kek = pbkdf2(Crypto.utf8(u.activationCode), Crypto.utf8(u.userId)), iv = Crypto.random(16);
            m.put("type", 1);
            m.put("encrypted_key", Json.obj("data", Crypto.b64(cbc(kek, iv, u.getKeyValue())), "iv", Crypto.b64(iv),
                    "hmac", Crypto.b64(hmac(kek, u.getKeyValue()))));
            m.put("kek_digits", u.activationCode.length());
            return Json.write(m);
        }
    }

    /** The user's HMAC: HMAC GOST R 34.11-2012 for a GOST user, HMAC-SHA256 otherwise. */
    static byte[] mac(ServerUser u, byte[] key, byte[] data) {
        return u.gost ? hmac(key, data) : Crypto.hmac(key, data);
    }

    /** A signature by the user's key: GOST R 34.10-2012 for a GOST user, ECDSA otherwise. */
    static boolean verify(ServerUser u, PublicKey key, byte[] data, String signatureHex) {
        return u.gost ? verify(key, data, signatureHex) : Crypto.verify(key, data, signatureHex);
    }

    static byte[] hash(byte[] data) {
        GOST3411_2012_256Digest d = new GOST3411_2012_256Digest();
        byte[] out = new byte[32];
        d.update(data, 0, data.length);
        d.doFinal(out, 0);
        return out;
    }

    static byte[] hmac(byte[] key, byte[]... parts) {
        HMac mac = new HMac(new GOST3411_2012_256Digest());
        mac.init(new KeyParameter(key));
        for (byte[] p : parts) if (p != null) mac.update(p, 0, p.length);
        byte[] out = new byte[32];
        mac.doFinal(out, 0);
        return out;
    }

    /** GostCryptoHelper.PBKDF2 with 2000 iterations: the first 32 bytes of the password, the last 32 of the salt. */
    static byte[] pbkdf2(byte[] password, byte[] salt) {
        PKCS5S2ParametersGenerator g = new PKCS5S2ParametersGenerator(new GOST3411_2012_256Digest());
        g.init(Arrays.copyOf(password, Math.min(password.length, 32)),
                Arrays.copyOfRange(salt, Math.max(0, salt.length - 32), salt.length), 2000);
        return ((KeyParameter) g.generateDerivedParameters(256)).getKey();
    }

    /** GOST 28147-89 CBC (GOST R 34.13-2015: the IV is a register of whole blocks), PKCS#7 padding. */
    static byte[] cbc(byte[] key, byte[] iv, byte[] data) {
        GOST28147Engine e = new GOST28147Engine();
        e.init(true, new KeyParameter(key));
        byte[] out = Arrays.copyOf(data, data.length + 8 - data.length % 8);
        Arrays.fill(out, data.length, out.length, (byte) (out.length - data.length));
        for (int i = 0; i < out.length; i += 8) {
            for (int j = 0; j < 8; j++) out[i + j] ^= i < iv.length ? iv[i + j] : out[i - iv.length + j];
            e.processBlock(out, i, out, i);
        }
        return out;
    }

    /** A GOST R 34.10-2012 public key from the hex of its X.509 encoding, as the SDK registers it. */
    static PublicKey publicKey(String hex) throws ConfirmationServer.ServerError {
        try {
            return KeyFactory.getInstance("ECGOST3410-2012", BC).generatePublic(new X509EncodedKeySpec(Crypto.fromHex(hex)));
        } catch (Exception e) {
            throw new ConfirmationServer.ServerError(ConfirmationServer.JSON_REQUEST_INCORRECT, "Public key cannot be read");
        }
    }

    /** GOST R 34.10-2012 signature (hex) over data with GOST R 34.11-2012 (256). */
    static boolean verify(PublicKey key, byte[] data, String signatureHex) {
        try {
            Signature s = Signature.getInstance("GOST3411-2012-256WITHECGOST3410-2012-256", BC);
            s.initVerify(key);
            s.update(data);
            return s.verify(Crypto.fromHex(signatureHex));
        } catch (Exception e) {
            return false;
        }
    }
}
