// Part of the stand-in confirmation server for the example and tests: transactions (list, data,
// binary data, confirm, decline, status, auto-confirm), operations and login sessions. It keeps each
// transaction's state and checks confirm/decline codes (HMAC with kHMAC over the TLV data of
// TransactionDataProvider, tried over nearby sign intervals) and the ECDSA signatures against the
// public keys the SDK registered. Tests create transactions through the Java methods below.
package server;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.ConfirmationServer.Call;
import server.ConfirmationServer.Reply;
import server.ConfirmationServer.ServerError;

public final class TransactionRoutes {
    public static final int TRANSACTION_IS_NULL = 0xE7, INVALID_HMAC = 0xF4, TRANSACTION_STATUS_INVALID = 0x10B,
            PUBKEY_IS_EMPTY = 0x114, SIGNATURE_IS_INVALID = 0x116, SIGNATURE_IS_NULL = 0x117, EXT_AUTH_NEEDED = 0x125,
            AUTOSIGN_SIGNATURE_INVALID = 0x12B, OPERATION_NOT_EXISTS = 0x136;

    /** One transaction the server keeps; status is pending, confirmed, autosigned or declined. */
    public static final class Tx {
        public final String id;
        final ServerUser user;
        public final String text, snippet;
        final byte[] binary;
        public boolean extendedCheck, autosign;
        byte[] pulp;
        volatile String status = "pending", declineReason;
        /** When set, get_data waits for it (a request held open for cancel tests). */
        public volatile CountDownLatch hold;

        Tx(String id, ServerUser user, String text, String snippet, byte[] binary) {
            this.id = id;
            this.user = user;
            this.text = text;
            this.snippet = snippet;
            this.binary = binary;
        }

        public String status() { return status; }
    }

    private final ConfirmationServer server;
    private final Map<String, Tx> txs = new ConcurrentHashMap<>();
    private final Map<String, List<Tx>> operations = new ConcurrentHashMap<>();
    private final Map<String, Tx> logins = new ConcurrentHashMap<>();

    TransactionRoutes(ConfirmationServer s) {
        server = s;
        s.userRoute("POST", "transactions/get_list", true, c -> list(c, false));
        s.userRoute("POST", "transactions/get_autoconfirm_list", true, c -> list(c, true));
        s.userRoute("POST", "transactions/([^/]+)/get_data", true, this::data);
        s.userRoute("POST", "transactions/([^/]+)/get_binary_data", true,
                c -> new Reply(200, "application/octet-stream", tx(c, c.params.get(0)).binary));
        s.userRoute("POST", "transactions/([^/]+)/confirm", true, c -> { confirm(tx(c, c.params.get(0)), c.body); return ConfirmationServer.ok(); });
        s.userRoute("POST", "transactions/([^/]+)/decline", true, c -> { decline(tx(c, c.params.get(0)), c.body); return ConfirmationServer.ok(); });
        s.userRoute("POST", "transactions/([^/]+)/autoconfirm", true, this::autoconfirm);
        s.userRoute("POST", "transactions/([^/]+)/status", true, c -> {
            Tx t = tx(c, c.params.get(0));
            Map<String, Object> st = Json.obj("status", t.status);
            if (t.declineReason != null) st.put("decline_reason", t.declineReason);
            return ConfirmationServer.ok("transaction_status", st);
        });
        s.userRoute("POST", "operations/get_list", true, c -> {
            List<String> ids = new ArrayList<>();
            operations.forEach((id, list) -> {
                if (list.get(0).user == c.user && list.stream().anyMatch(t -> t.status.equals("pending"))) ids.add(id);
            });
            return ConfirmationServer.ok("operations_list", ids);
        });
        s.userRoute("POST", "operations/([^/]+)/get_data", true, this::operationData);
        s.userRoute("POST", "operations/([^/]+)/process", true, this::process);
        s.route("POST", "/loq/client/getTransactionId", c -> {
            Tx t = logins.get(c.need("sessionId"));
            if (t == null || !t.user.userId.equals(c.need("userId"))) throw new ServerError(TRANSACTION_IS_NULL, "No login session");
            return ConfirmationServer.json(Json.obj("transactionId", t.id));
        });
    }

    // ---------------------------------------------------------------- made by tests

    /** A pending transaction for the user; binary may be null. */
    public Tx addTransaction(ServerUser user, String id, String text, String snippet, byte[] binary) {
        Tx t = new Tx(id, user, text, snippet, binary);
        txs.put(id, t);
        return t;
    }

    public Tx transaction(String id) { return txs.get(id); }

    /** An operation grouping the given transactions. */
    public void addOperation(String id, Tx... transactions) {
        operations.put(id, List.of(transactions));
    }

    /** A login session for the transaction; returns the login value (QR JSON) that the site shows. */
    public String login(Tx t, long expiresSeconds) {
        String sid = Crypto.hex(Crypto.random(8));
        t.pulp = Crypto.random(16);
        logins.put(sid, t);
        return Json.write(Json.obj("type", "login", "sid", sid, "expires", expiresSeconds, "sysId", t.user.systemId,
                "loqUrl", server.getBaseUrl() + "/loq", "pulp", Crypto.b64(t.pulp)));
    }

    /** Whether the server accepts an offline code (full hex or the short decimal one) for the transaction now. */
    public boolean acceptsOfflineCode(Tx t, String code, boolean decline) {
        return match(t, decline ? "not authorized" : null, code, true) != null;
    }

    /** The short decimal code of CryptoHelper.truncate: the HMAC XOR-folded to digits/3*2 bytes, last digits of the number. */
    static String shortCode(byte[] hmac, int digits) {
        int n = digits / 3 * 2, bl = hmac.length / n;
        long v = 0;
        for (int i = 0; i < n; i++) {
            byte b = hmac[i * bl];
            for (int j = 1; j < bl; j++) b ^= hmac[i * bl + j];
            if (i == 0 && b == 'L') b = 0;
            v = (v << 8) | (b & 0xFF);
        }
        String s = "0000000000" + (v & Long.MAX_VALUE);
        return s.substring(s.length() - digits);
    }

    // ---------------------------------------------------------------- what is signed

    /** TransactionDataProvider's TLV data for the transaction at a sign interval, with the decline reason if any. */
    static byte[] signedData(Tx t, String reason, long tick) {
        byte[] text = Crypto.utf8(t.text == null ? "" : t.text), bin = Crypto.concat(t.binary, t.pulp);
        byte[] r = reason == null ? new byte[0] : Crypto.utf8(reason);
        byte[] head = Crypto.concat(new byte[] {0x11}, ByteBuffer.allocate(4).putInt(text.length + bin.length + r.length).array(), text);
        ServerUser u = t.user;
        String fp = (u.flags & ServerUser.FLAG_FINGERPRINT) != 0 ? u.fingerprint : null;
        return Crypto.concat(head, bin, r,
                t.snippet == null || t.snippet.isEmpty() ? null : tlv(0x23, Crypto.utf8(t.snippet)),
                tlv(0x12, Crypto.utf8(u.userId)), fp == null || fp.isEmpty() ? null : tlv(0x13, Crypto.utf8(fp)),
                tlv(0x14, Crypto.minimalBE(tick)));
    }

    private static byte[] tlv(int tag, byte[] v) {
        return Crypto.concat(new byte[] {(byte) tag}, ByteBuffer.allocate(4).putInt(v.length).array(), v);
    }

    /** The data whose HMAC matches code (full hex, or the short code if allowed), trying sign intervals around now; null if none. */
    private byte[] match(Tx t, String reason, String code, boolean orShort) {
        long tick = server.now() / 1000 / t.user.signInterval;
        for (long k = tick - 2; k <= tick + 1; k++) {
            byte[] d = signedData(t, reason, k), mac = GostRoutes.mac(t.user, t.user.kHmac, d);
            if (Crypto.hex(mac).equalsIgnoreCase(code) || orShort && shortCode(mac, 6).equals(code)) return d;
        }
        return null;
    }

    // ---------------------------------------------------------------- handlers

    private Tx tx(Call c, String id) throws ServerError {
        Tx t = txs.get(id);
        if (t == null || t.user != c.user) throw new ServerError(TRANSACTION_IS_NULL, "Transaction not found");
        return t;
    }

    private static Tx pending(Tx t) throws ServerError {
        if (!t.status.equals("pending")) throw new ServerError(TRANSACTION_STATUS_INVALID, "Transaction is " + t.status);
        return t;
    }

    private Reply list(Call c, boolean autosign) {
        List<String> ids = new ArrayList<>();
        txs.values().forEach(t -> {
            if (t.user == c.user && t.status.equals("pending") && t.autosign == autosign) ids.add(t.id);
        });
        return ConfirmationServer.ok("transaction_list", ids);
    }

    private Reply data(Call c) throws Exception {
        Tx t = pending(tx(c, c.params.get(0)));
        CountDownLatch hold = t.hold;
        if (hold != null) hold.await(20, TimeUnit.SECONDS);
        return ConfirmationServer.ok("transaction_data", txData(t, true));
    }

    private static Map<String, Object> txData(Tx t, boolean flags) {
        Map<String, Object> m = Json.obj();
        if (t.text != null) m.putAll(Json.obj("text", t.text, "text_render_type", "raw"));
        if (t.binary != null) m.put("binary_data_url", "transactions/" + t.id + "/get_binary_data");
        if (flags) {
            if (t.snippet != null) m.putAll(Json.obj("snippet_text", t.snippet, "snippet_render_type", "raw"));
            m.putAll(Json.obj("extended_check", Boolean.toString(t.extendedCheck), "autosign_enabled", Boolean.toString(t.autosign),
                    "confirm_code_length", "6", "type", "PAYMENT"));
        }
        return m;
    }

    /** confirm_code = HMAC(kHMAC, D); signature by the registered key over D; the codeword when the transaction asks for it. */
    private void confirm(Tx t, Map<String, Object> body) throws ServerError {
        pending(t);
        Object code = body.get("confirm_code"), sig = body.get("signature");
        if (sig == null) throw new ServerError(SIGNATURE_IS_NULL, "Signature is missing");
        byte[] d = match(t, null, String.valueOf(code), false);
        if (d == null) throw new ServerError(INVALID_HMAC, "Confirmation code is invalid");
        if (t.user.publicKey == null) throw new ServerError(PUBKEY_IS_EMPTY, "No public key registered");
        if (!GostRoutes.verify(t.user, t.user.publicKey, d, sig.toString())) throw new ServerError(SIGNATURE_IS_INVALID, "Signature is invalid");
        Object ext = body.get("extended_check");
        if (ext instanceof Map) {
            Map<?, ?> e = (Map<?, ?>) ext;
            String stored = t.user.templates.get(String.valueOf(e.get("template_type")));
            if (stored == null) throw new ServerError(ConfirmationServer.EXT_AUTH_TEMPLATE_NOT_FOUND, "No template registered");
            if (!stored.equalsIgnoreCase(String.valueOf(e.get("authorize_data")))) throw new ServerError(ConfirmationServer.EXT_AUTH_FAILED, "Codeword mismatch");
        } else if (t.extendedCheck) {
            throw new ServerError(EXT_AUTH_NEEDED, "Extended check is required");
        }
        t.status = "confirmed";
    }

    private void decline(Tx t, Map<String, Object> body) throws ServerError {
        pending(t);
        String reason = String.valueOf(body.get("decline_reason"));
        if (match(t, reason, String.valueOf(body.get("decline_code")), false) == null) throw new ServerError(INVALID_HMAC, "Decline code is invalid");
        t.status = "declined";
        t.declineReason = reason;
    }

    /** signature by the registered auto-sign key over D; a scoring session id is required. */
    private Reply autoconfirm(Call c) throws ServerError {
        Tx t = pending(tx(c, c.params.get(0)));
        Object scoring = c.body.get("scoring_settings");
        if (!(scoring instanceof Map) || !(((Map<?, ?>) scoring).get("gib_sb") instanceof Map)) {
            throw new ServerError(ConfirmationServer.JSON_REQUEST_INCORRECT, "scoring_settings.gib_sb is missing");
        }
        long tick = server.now() / 1000 / t.user.signInterval;
        for (long k = tick - 2; k <= tick + 1; k++) {
            if (t.user.autosignPublicKey != null && Crypto.verify(t.user.autosignPublicKey, signedData(t, null, k), c.need("signature"))) {
                t.status = "autosigned";
                return ConfirmationServer.ok();
            }
        }
        throw new ServerError(AUTOSIGN_SIGNATURE_INVALID, "Auto-sign signature is invalid");
    }

    private List<Tx> operation(Call c) throws ServerError {
        List<Tx> list = operations.get(c.params.get(0));
        if (list == null || list.get(0).user != c.user) throw new ServerError(OPERATION_NOT_EXISTS, "Operation not found");
        return list;
    }

    private Reply operationData(Call c) throws ServerError {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Tx t : operation(c)) {
            if (!t.status.equals("pending")) continue;
            Map<String, Object> e = Json.obj("transaction_id", t.id, "transaction_data", txData(t, false));
            if (t.snippet != null) e.put("snippet", Json.obj("text", t.snippet, "text_render_type", "raw"));
            entries.add(e);
        }
        return ConfirmationServer.ok("operation_data", Json.obj("extended_check", false,
                "description", Json.obj("text", "Operation " + c.params.get(0), "text_render_type", "raw"), "transactions", entries));
    }

    /** Each confirm/decline entry is checked as the single-transaction call; the answer gives each one's result. */
    private Reply process(Call c) throws ServerError {
        List<Tx> op = operation(c);
        List<Map<String, Object>> results = new ArrayList<>();
        for (String kind : new String[] {"confirm", "decline"}) {
            Object entries = c.body.get(kind);
            if (entries == null) continue;
            for (Object o : (List<?>) entries) {
                @SuppressWarnings("unchecked") Map<String, Object> e = (Map<String, Object>) o;
                String id = String.valueOf(e.get("transaction_id"));
                int code = 0;
                String message = "OK";
                try {
                    Tx t = op.stream().filter(x -> x.id.equals(id)).findFirst()
                            .orElseThrow(() -> new ServerError(TRANSACTION_IS_NULL, "Not in the operation"));
                    if (kind.equals("confirm")) confirm(t, e); else decline(t, e);
                } catch (ServerError err) {
                    code = err.getCode();
                    message = err.getMessage();
                }
                results.add(Json.obj("transaction_id", id, "result", Json.obj("error_code", code, "error_message", message)));
            }
        }
        return ConfirmationServer.ok("operation_processed", results);
    }
}
