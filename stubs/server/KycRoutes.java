// Part of the stand-in confirmation server for the example and tests: the KYC connector under
// {base}/kyc. It keeps each session (the device's public key, required and uploaded sources, status
// history, the current challenge), checks PC-Signature (SHA256withECDSA with that key) over
// challenge || PC-Salt, or over the uploaded media, and at PCKEY_READY issues the user (issueUser)
// as pc_key, encrypted with the session id as activation code. Tests start sessions from qr() and
// move a session's status with setStatus().
package server;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import server.ConfirmationServer.Call;
import server.ConfirmationServer.Reply;
import server.ConfirmationServer.ServerError;

/**
 * Every route registered in the constructor shares the sessions map and finds its session by the
 * first path parameter. A session's status is the last entry of its history, so setStatus only
 * appends. The flow runs as follows. create sets CREATED, and uploading every required source
 * moves CREATED to OCR_SUCCESS. approve steps through OCR_APPROVED to PCKEY_READY, and pc_key
 * issues the user and sets FINISHED. signed calls need a challenge that challenge() keeps reusing
 * until its validity passes. Uploads are signed over the file bytes, not a challenge.
 */
public final class KycRoutes {
    public static final int REQUEST_SIGNATURE_NOT_VALID = 0xDD, STATUS_INVALID = 0x10B;
    public static final int CREATED = 1, OCR_SUCCESS = 9, OCR_APPROVED = 10, OCR_REJECTED = 11, PCKEY_READY = 20,
            FINISHED = 22;

    /** One KYC session. */
    public static final class Session {
        public final String id;
        final PublicKey key;
        final Object appExtra, deviceInfo;
        final String systemId;
        public final Set<String> required, uploaded = new LinkedHashSet<>();
        final List<Map<String, Object>> history = new ArrayList<>();
        byte[] challenge;
        long validity;
        ServerUser user;

        Session(String id, PublicKey key, Object appExtra, Object deviceInfo, String systemId, List<String> required) {
            this.id = id;
            this.key = key;
            this.appExtra = appExtra;
            this.deviceInfo = deviceInfo;
            this.systemId = systemId;
            this.required = new LinkedHashSet<>(required);
        }

        public synchronized int status() {
            return ((Number) history.get(history.size() - 1).get("status")).intValue();
        }

        /** The user issued at pc_key, or null. */
        public synchronized ServerUser user() { return user; }
    }

    private final ConfirmationServer server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Sources that new sessions require. */
    public volatile List<String> requiredSources = Arrays.asList("PHOTO_SELFIE", "PHOTO_PASSPORT_PAGE_2");
    /** Seconds a challenge stays valid. */
    public volatile long challengeSeconds = 60;

    KycRoutes(ConfirmationServer s) {
        server = s;
        String p = "/kyc/sessions/([^/]+)/";
        s.route("POST", "/kyc/sessions", this::create);
        s.route("GET", p + "challenge", c -> challenge(session(c)));
        s.route("GET", p + "status", c -> {
            Session x = signed(c);
            Map<String, Object> st = Json.obj("status", x.status(), "created_at", x.history.get(0).get("created_at"),
                    "updated_at", x.history.get(x.history.size() - 1).get("created_at"), "app_extra", x.appExtra,
                    "device_info", x.deviceInfo);
            if (x.systemId != null) st.put("pc_system_id", x.systemId);
            return ConfirmationServer.ok("session_status", st);
        });
        s.route("GET", p + "status_history", c -> ConfirmationServer.ok("status_history", new ArrayList<>(signed(c).history)));
        s.route("GET", p + "required_sources", c -> {
            Session x = signed(c);
            List<String> missing = new ArrayList<>(x.required);
            missing.removeAll(x.uploaded);
            return ConfirmationServer.ok("required_sources", missing);
        });
        s.route("POST", p + "sources", this::upload);
        s.route("GET", p + "ocr", c -> {
            Session x = inStatus(signed(c), OCR_SUCCESS);
            return ConfirmationServer.ok("ocrResults", Json.obj("surname", "Ivanova", "given_names", "Anna",
                    "document_number", x.id.substring(0, 8)));
        });
        s.route("POST", p + "ocr/approve", c -> {
            Session x = inStatus(signed(c), OCR_SUCCESS);
            setStatus(x.id, OCR_APPROVED);
            setStatus(x.id, PCKEY_READY);
            return ConfirmationServer.ok();
        });
        s.route("POST", p + "ocr/decline", c -> { setStatus(inStatus(signed(c), OCR_SUCCESS).id, OCR_REJECTED); return ConfirmationServer.ok(); });
        s.route("GET", p + "pc_key", this::pcKey);
    }

    /** A KYC QR value: {"pc-kyc-connector-url": "{base}/kyc", "app_extra": {..}}. */
    public String qr(Map<String, Object> appExtra) {
        return Json.write(Json.obj("pc-kyc-connector-url", server.getBaseUrl() + "/kyc/", "app_extra", appExtra));
    }

    public Session session(String id) { return sessions.get(id); }

    /** Appends a status to the session's history (e.g. OCR_SUCCESS once the sources are in). */
    public void setStatus(String id, int status) {
        Session x = sessions.get(id);
        synchronized (x) {
            x.history.add(Json.obj("status", status, "created_at", server.now() / 1000));
        }
    }

    /** POST sessions: public_key (b64 X.509), device_info, app_extra, optional push_address and system_id. */
    private Reply create(Call c) throws ServerError {
        PublicKey key;
        try {
            key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Crypto.fromB64(c.need("public_key"))));
        } catch (ServerError e) {
            throw e;
        } catch (Exception e) {
            throw new ServerError(ConfirmationServer.JSON_REQUEST_INCORRECT, "public_key cannot be read");
        }
        if (c.body.get("device_info") == null) throw new ServerError(ConfirmationServer.JSON_REQUEST_INCORRECT, "device_info is missing");
        Session x = new Session(UUID.randomUUID().toString(), key, c.body.get("app_extra"), c.body.get("device_info"),
                c.str("system_id"), requiredSources);
        sessions.put(x.id, x);
        setStatus(x.id, CREATED);
        return ConfirmationServer.ok("session_created", Json.obj("kyc_session_id", x.id,
                "required_sources", new ArrayList<>(x.required), "analyser_type", "stand-in"));
    }

    /** A fresh challenge, or the current one while it is valid. */
    private Reply challenge(Session x) {
        synchronized (x) {
            long nowS = server.now() / 1000;
            if (x.challenge == null || nowS >= x.validity) {
                x.challenge = Crypto.random(16);
                x.validity = nowS + challengeSeconds;
            }
            return ConfirmationServer.ok("challenge", Json.obj("challenge", Crypto.b64(x.challenge), "validity", x.validity));
        }
    }

    private Session session(Call c) throws ServerError {
        Session x = sessions.get(c.params.get(0));
        if (x == null) throw new ServerError(ConfirmationServer.JSON_REQUEST_INCORRECT, "No such session");
        return x;
    }

    /** The session, once PC-Signature verifies over its valid challenge || PC-Salt. */
    private Session signed(Call c) throws ServerError {
        Session x = session(c);
        synchronized (x) {
            if (x.challenge == null || server.now() / 1000 >= x.validity) {
                throw new ServerError(REQUEST_SIGNATURE_NOT_VALID, "No valid challenge");
            }
            verify(x, Crypto.concat(x.challenge, b64Header(c, "PC-Salt")), c);
        }
        return x;
    }

    private static void verify(Session x, byte[] data, Call c) throws ServerError {
        if (!Crypto.verify(x.key, data, Crypto.hex(b64Header(c, "PC-Signature")))) {
            throw new ServerError(REQUEST_SIGNATURE_NOT_VALID, "Request signature is invalid");
        }
    }

    private static byte[] b64Header(Call c, String name) throws ServerError {
        try {
            return Crypto.fromB64(c.header(name));
        } catch (RuntimeException e) {
            throw new ServerError(REQUEST_SIGNATURE_NOT_VALID, name + " is missing or not base64");
        }
    }

    private static Session inStatus(Session x, int status) throws ServerError {
        if (x.status() != status) throw new ServerError(STATUS_INVALID, "Session status is " + x.status());
        return x;
    }

    /** POST sources (multipart, one file part): PC-Signature over the file bytes, PC-Source-Type a required source. */
    private Reply upload(Call c) throws ServerError {
        Session x = session(c);
        String type = c.header("PC-Source-Type"), ct = c.header("Content-Type");
        if (type == null || !x.required.contains(type)) throw new ServerError(ConfirmationServer.JSON_REQUEST_INCORRECT, "Source type is not required");
        if (ct == null || !ct.contains("boundary=")) throw new ServerError(ConfirmationServer.JSON_REQUEST_INCORRECT, "Not multipart");
        String body = new String(c.rawBody, StandardCharsets.ISO_8859_1), boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9);
        int head = body.indexOf(boundary), start = body.indexOf("\r\n\r\n", head) + 4, end = body.indexOf("\r\n" + boundary, start);
        if (head < 0 || start < 4 || end < 0 || !body.substring(head, start).contains("filename=\"" + type + "_")) {
            throw new ServerError(ConfirmationServer.JSON_REQUEST_INCORRECT, "No file part for " + type);
        }
        verify(x, Arrays.copyOfRange(c.rawBody, start, end), c);
        synchronized (x) {
            x.uploaded.add(type);
            if (x.uploaded.containsAll(x.required) && x.status() == CREATED) setStatus(x.id, OCR_SUCCESS);
        }
        return ConfirmationServer.ok();
    }

    /** GET pc_key at PCKEY_READY: a user issued for the session, its blob under the session id. */
    private Reply pcKey(Call c) throws ServerError {
        Session x = inStatus(signed(c), PCKEY_READY);
        synchronized (x) {
            x.user = server.issueUser(x.systemId == null ? "kyc" : x.systemId, "kyc-" + x.id.substring(0, 8));
            setStatus(x.id, FINISHED);
            return ConfirmationServer.ok("pc_key", Json.parseObject(x.user.json(x.id)));
        }
    }
}
