// Part of the stand-in confirmation server for the example and tests: key renew (challenge,
// response, register), checked against the user's current keys and registered public key.
package server;

import java.security.PublicKey;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles key renewal in three ordered user routes: challenge stores a random 16-byte challenge;
 * response consumes it, accepts an HMAC from sign-interval buckets two before to one after now,
 * checks any signature, saves the old public key and issues new keys; register needs the new
 * public key signed by that old key.
 */
public final class UserKeyRoutes {
    private UserKeyRoutes() {
    }

    /** Lets a user's key carry another extended-auth method (e.g. "oz_biometry"). */
    public static void allowExtAuth(ServerUser u, String method) {
        synchronized (u) {
            u.extAuthMethods.add(method);
        }
    }

    static void install(ConfirmationServer s) {
        Map<ServerUser, byte[]> challenges = new ConcurrentHashMap<>();
        Map<ServerUser, PublicKey> oldKeys = new ConcurrentHashMap<>();
        s.userRoute("POST", "key/renew/challenge", true, c -> {
            byte[] challenge = Crypto.random(16);
            challenges.put(c.user, challenge);
            return ConfirmationServer.ok("renew_key_challenge", Json.obj("user_id", c.user.userId,
                    "system_id", c.user.systemId, "key_flags", c.user.flags, "challenge", Crypto.hex(challenge),
                    "expiration_timestamp", c.user.expiration.toString()));
        });
        // hmac and signature over the signed data of a transaction whose binary is challenge || nonce (salt)
        s.userRoute("POST", "key/renew/response", true, c -> {
            ServerUser u = c.user;
            byte[] challenge = challenges.remove(u);
            if (challenge == null) throw new ConfirmationServer.ServerError(ConfirmationServer.JSON_REQUEST_INCORRECT, "No renew challenge");
            byte[] bin = Crypto.concat(challenge, Crypto.fromHex(c.need("salt")));
            TransactionRoutes.Tx tx = new TransactionRoutes.Tx(null, u, null, null, bin);
            byte[] data = null;
            long bucket = s.now() / 1000 / u.signInterval;
            for (long k = bucket - 2; k <= bucket + 1 && data == null; k++) {
                byte[] d = TransactionRoutes.signedData(tx, null, k);
                if (Crypto.same(Crypto.hmac(u.kHmac, d), Crypto.fromHex(c.need("hmac")))) data = d;
            }
            if (data == null) throw new ConfirmationServer.ServerError(ConfirmationServer.INVALID_HMAC, "Renew HMAC is invalid");
            if (u.publicKey != null && !Crypto.verify(u.publicKey, data, c.need("signature"))) {
                throw new ConfirmationServer.ServerError(TransactionRoutes.SIGNATURE_IS_INVALID, "Renew signature is invalid");
            }
            String code = Crypto.hex(Crypto.sha256(u.getKeyValue()));
            if (u.publicKey != null) oldKeys.put(u, u.publicKey);
            u.newKeys();
            return ConfirmationServer.ok("key_updated", Json.obj("key_json", u.json(code)));
        });
        // the new public key, signed with the key registered before the renew
        s.userRoute("POST", "key/renew/register", true, c -> {
            PublicKey old = oldKeys.get(c.user);
            String pk = c.need("public_key");
            if (old == null || !Crypto.verify(old, Crypto.fromHex(pk), c.need("public_key_signature"))) {
                throw new ConfirmationServer.ServerError(TransactionRoutes.SIGNATURE_IS_INVALID, "New public key signature is invalid");
            }
            oldKeys.remove(c.user);
            c.user.publicKey = Crypto.ecPublicKey(pk);
            c.user.publicKeyHex = pk.toLowerCase(Locale.ROOT);
            return ConfirmationServer.ok();
        });
    }
}
