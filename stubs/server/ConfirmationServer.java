// Stand-in for the confirmation server, for the example and tests. It runs in-process on
// 127.0.0.1 (JDK com.sun.net.httpserver), speaks API version 6 as NetworkClient and the
// PCNetworkInteractor classes expect it, keeps its users in memory and checks what the SDK sends:
// the PC-Authorization HMAC of every signed request, the activation and credential values, and the
// fields NetworkClient adds to signed bodies. Errors come back as Utilities.parseErrorResponse
// reads them: {"answer":{"result":{"error_code":"<code>","error_message":".."}}}.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfirmationServer {

    // ---------------------------------------------------------------- server error codes (PCNetError.ServiceError)
    public static final int USER_NOT_FOUND = 0xD0;
    public static final int INVALID_HMAC = 0xF4;
    public static final int FPRINT_IS_NOT_EMPTY = 0xF7;
    public static final int PUBKEY_IS_NOT_EMPTY = 0x115;
    public static final int JSON_REQUEST_INCORRECT = 0x11B;
    public static final int HTTP_AUTH_CODE_INVALID = 0x120;
    public static final int NOT_SUPPORTED = 0x121;
    public static final int EXT_AUTH_TEMPLATE_NOT_FOUND = 0x122;
    public static final int EXT_AUTH_FAILED = 0x123;
    public static final int EXT_AUTH_TYPE_NOT_SUPPORTED = 0x124;
    public static final int REMOTE_UPDATE_ERROR = 0x13A;
    public static final int REMOTE_UPDATE_DISABLED = 0x13C;
    public static final int NO_CERT_REQUEST = 0x141;
    public static final int KEY_INDEX_WRONG = 0x151;
    public static final int DEVICE_FINGERPRINT_MISMATCH = 0x152;
    public static final int KEY_NOT_ACTIVATED = 0x154;
    public static final int ACTIVATION_CODE_INCORRECT = 0x156;
    public static final int PASSWORD_INCORRECT = 0x158;
    public static final int PASSWORD_NOT_SET = 0x159;
    public static final int CREDENTIALS_NOT_INITIALIZED = 0x15A;

    /** HTTP status of a server error code, as PCNetError.ServiceError pairs them (400 unless listed). */
    static int httpStatusOf(int code) {
        switch (code) {
            case INVALID_HMAC: case 0xF8: case 0xFE: case HTTP_AUTH_CODE_INVALID:
            case EXT_AUTH_TEMPLATE_NOT_FOUND: case EXT_AUTH_FAILED:
                return 401;
            case NOT_SUPPORTED: return 404;
            case 0xCC: case 0xD1: case 0x112: return 410;
            case 0x126: return 423;
            case 0x64: return 500;
            default: return 400;
        }
    }

    /** A refusal: HTTP status from the code table, body in the SDK's error envelope. */
    public static final class ServerError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        public ServerError(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getCode() { return code; }
    }

    /** One answer: status, content type, body bytes. */
    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** A request as a handler sees it. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final byte[] rawBody;
        /** Parsed JSON body; empty when there was no body. */
        public final Map<String, Object> body;
        /** The user named in the URL, for user routes. */
        public final ServerUser user;
        /** Groups of the route's suffix pattern (e.g. a transaction id). */
        public final List<String> params;

        Call(String method, String path, Map<String, String> headers, byte[] rawBody, Map<String, Object> body,
             ServerUser user, List<String> params) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.rawBody = rawBody;
            this.body = body;
            this.user = user;
            this.params = params;
        }

        public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }

        /** A string field of the body, or null. */
        public String str(String key) {
            Object v = body.get(key);
            return v == null ? null : v.toString();
        }

        /** A required string field; refuses with JSON_REQUEST_INCORRECT when it is missing. */
        public String need(String key) throws ServerError {
            String v = str(key);
            if (v == null || v.isEmpty()) throw new ServerError(JSON_REQUEST_INCORRECT, "Field " + key + " is missing");
            return v;
        }

        /** A required long field (a number, or digits in a string). */
        public long needLong(String key) throws ServerError {
            try {
                return Long.parseLong(need(key));
            } catch (NumberFormatException e) {
                throw new ServerError(JSON_REQUEST_INCORRECT, "Field " + key + " is not a number");
            }
        }
    }

    @FunctionalInterface
    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** Route kinds: plain path, user path, user path under /remote. */
    enum Scope { PLAIN, USER, REMOTE }

    static final class Route {
        final List<String> methods;
        final Pattern pattern;
        final Scope scope;
        final boolean signed;
        final boolean register;
        final Handler handler;

        Route(List<String> methods, Pattern pattern, Scope scope, boolean signed, boolean register, Handler handler) {
            this.methods = methods;
            this.pattern = pattern;
            this.scope = scope;
            this.signed = signed;
            this.register = register;
            this.handler = handler;
        }
    }

    /** An event the SDK sent to .../events. */
    public static final class ServerEvent {
        public final String systemId, userId, type, requestId;
        public final Map<String, Object> body;

        ServerEvent(String systemId, String userId, String type, String requestId, Map<String, Object> body) {
            this.systemId = systemId;
            this.userId = userId;
            this.type = type;
            this.requestId = requestId;
            this.body = body;
        }

        @Override
        public String toString() { return systemId + "/" + userId + " " + type; }
    }

    /** One request the server received, with its answer status. */
    public static final class RequestRecord {
        public final String method, path, body;
        /** Header names in lower case. */
        public final Map<String, String> headers;
        public final int status;

        RequestRecord(String method, String path, String body, Map<String, String> headers, int status) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.headers = headers;
            this.status = status;
        }

        @Override
        public String toString() { return method + " " + path + " -> " + status; }
    }

    static final String JSON_TYPE = "application/json; charset=utf-8";
    static final String V3 = "/jsonrequest_v3/";
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private final int apiVersion;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, ServerUser> users = new ConcurrentHashMap<>();
    private final List<ServerEvent> events = new CopyOnWriteArrayList<>();
    private final List<RequestRecord> requests = new CopyOnWriteArrayList<>();
    private volatile LongSupplier clock = System::currentTimeMillis;
    private volatile int tickTolerance = 2;
    private HttpServer http;
    private ExecutorService executor;
    private String baseUrl;
    /** Transactions, operations and login sessions (TransactionRoutes). */
    public final TransactionRoutes transactions = new TransactionRoutes(this);
    /** The KYC connector under /kyc (KycRoutes). */
    public final KycRoutes kyc = new KycRoutes(this);

    /** A server speaking API version 6. */
    public ConfirmationServer() {
        this(6);
    }

    /** A server answering the given version to health_check (3..7; get_licenses is refused at any version). */
    public ConfirmationServer(int apiVersion) {
        this.apiVersion = apiVersion;
        installRoutes();
    }

    // ---------------------------------------------------------------- lifecycle

    /** Binds 127.0.0.1 on a free port and returns the base URL, e.g. http://127.0.0.1:41234. */
    public synchronized String start() throws IOException {
        if (http != null) return baseUrl;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "confirmation-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        return baseUrl;
    }

    public synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        executor.shutdownNow();
        http = null;
    }

    public synchronized String getBaseUrl() { return baseUrl; }

    public int getApiVersion() { return apiVersion; }

    /** The server's clock (ms since epoch) for time buckets (time_interval); set it to follow a test clock. */
    public void setClock(LongSupplier millis) { clock = millis; }

    public long now() { return clock.getAsLong(); }

    /** How many AUTH intervals time_interval may differ from the server's own (default 2). */
    public void setTimeIntervalTolerance(int ticks) { tickTolerance = ticks; }

    // ---------------------------------------------------------------- users and recorded state

    /** Issues a user with key flags 0. */
    public ServerUser issueUser(String systemId, String userId) {
        return issueUser(systemId, userId, 0);
    }

    /**
     * Mints a user's keys and activation code and keeps them; the returned object gives the import
     * values (qrRaw, qrEncrypted, json, jsonRaw, xml) carrying this server's URL. The server must be
     * started first. Issuing an existing user again replaces it.
     */
    public ServerUser issueUser(String systemId, String userId, int keyFlags) {
        if (baseUrl == null) throw new IllegalStateException("start() the server first");
        ServerUser user = new ServerUser(systemId, userId, keyFlags, baseUrl, apiVersion);
        users.put(key(systemId, userId), user);
        return user;
    }

    /** The user the server keeps, or null. */
    public ServerUser user(String systemId, String userId) {
        return users.get(key(systemId, userId));
    }

    public List<ServerEvent> events() { return Collections.unmodifiableList(events); }

    public List<RequestRecord> requests() { return Collections.unmodifiableList(requests); }

    private static String key(String systemId, String userId) {
        return systemId + "\u0000" + userId;
    }

    // ---------------------------------------------------------------- route table

    /** A route on an absolute path regex (no user). */
    protected void route(String methods, String pathRegex, Handler handler) {
        routes.add(new Route(List.of(methods.split("\\|")), Pattern.compile(pathRegex), Scope.PLAIN, false, false, handler));
    }

    /** A route under {base}/jsonrequest_v3/{systemId}/users/{userId}[/suffix]; suffix is a regex. */
    protected void userRoute(String methods, String suffix, boolean signed, Handler handler) {
        addUserRoute(methods, suffix, Scope.USER, signed, false, handler);
    }

    /** A route under {base}/jsonrequest_v3/remote/{systemId}/users/{userId}/suffix. */
    protected void remoteRoute(String methods, String suffix, boolean signed, Handler handler) {
        addUserRoute(methods, suffix, Scope.REMOTE, signed, false, handler);
    }

    private void addUserRoute(String methods, String suffix, Scope scope, boolean signed, boolean register, Handler handler) {
        String regex = (scope == Scope.REMOTE ? V3 + "remote/" : V3) + "([^/]+)/users/([^/]+)"
                + (suffix.isEmpty() ? "" : "/" + suffix);
        routes.add(new Route(List.of(methods.split("\\|")), Pattern.compile(regex), scope, signed, register, handler));
    }

    private void installRoutes() {
        route("GET", "/health_check", c -> json(Json.obj("pc_api_version", apiVersion)));
        // registration: PATCH, and PUT/POST for clients that cannot send PATCH
        addUserRoute("PATCH|PUT|POST", "", Scope.USER, true, true, this::register);
        userRoute("POST", "events", true, this::event);
        userRoute("POST", "remote/templates", true, this::registerTemplate);
        remoteRoute("GET", "templates", false, this::authTemplate);
        remoteRoute("POST", "update", false, this::restore);
        userRoute("POST", "scoring/android", true,
                c -> ok("scoring_settings", c.user.scoringSettings));
        userRoute("POST", "pki/get_certificate_status", true, this::certificateStatus);
        remoteRoute("POST", "key/activate", false, this::activate);
        userRoute("POST", "key/credentials/get_salt", true, this::credentialsSalt);
        userRoute("POST", "key/credentials/set", true, this::setCredentials);
        userRoute("POST", "key/credentials/auth", true, this::checkCredentials);
        // it has no licence to give: the answer's list is always empty
        userRoute("POST", "get_licenses", true, c -> ok("mobile_licenses", new java.util.ArrayList<>()));
        UserKeyRoutes.install(this);
    }

    // ---------------------------------------------------------------- dispatch

    private void exchange(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = ex.getRequestURI().getRawPath();
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            raw = in.readAllBytes();
        }
        Map<String, String> headers = new LinkedHashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.isEmpty() ? "" : v.get(0)));
        Reply reply;
        try {
            reply = dispatch(method, path, headers, raw);
        } catch (ServerError e) {
            reply = error(e.code, e.getMessage());
        } catch (Exception e) {
            reply = error(0x64, "Internal error: " + e);
        }
        requests.add(new RequestRecord(method, path, new String(raw, StandardCharsets.UTF_8), headers, reply.status));
        // every answer carries Date; the JDK server (12+) overwrites this value with its own real time
        ex.getResponseHeaders().set("Date", HTTP_DATE.format(Instant.ofEpochMilli(now())));
        if (reply.contentType != null) ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(String method, String path, Map<String, String> headers, byte[] raw) throws Exception {
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches() || !route.methods.contains(method)) continue;
            if (route.scope == Scope.PLAIN) {
                return route.handler.handle(new Call(method, path, headers, raw, parseBody(raw), null, groups(m, 1)));
            }
            String systemId = decode(m.group(1)), userId = decode(m.group(2));
            ServerUser user = user(systemId, userId);
            if (user == null) throw new ServerError(USER_NOT_FOUND, "User not found");
            synchronized (user) {
                if (route.signed) checkAuthorization(user, headers.get("pc-authorization"), raw);
                Call call = new Call(method, path, headers, raw, parseBody(raw), user, groups(m, 3));
                if (route.signed) checkSignedFields(route, call);
                return route.handler.handle(call);
            }
        }
        return error(NOT_SUPPORTED, "No such method: " + method + " " + path);
    }

    private static List<String> groups(Matcher m, int from) {
        List<String> list = new ArrayList<>();
        for (int g = from; g <= m.groupCount(); g++) list.add(decode(m.group(g)));
        return list;
    }

    private static String decode(String s) {
        return java.net.URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> parseBody(byte[] raw) throws ServerError {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        if (text.isEmpty() || text.charAt(0) != '{') return new LinkedHashMap<>();
        try {
            return Json.parseObject(text);
        } catch (IllegalArgumentException e) {
            throw new ServerError(JSON_REQUEST_INCORRECT, "Malformed JSON: " + e.getMessage());
        }
    }

    /** PC-Authorization = hex(HMAC-SHA256(kAuth, SHA-256(raw body))), compared ignoring case. */
    private static void checkAuthorization(ServerUser user, String header, byte[] raw) throws ServerError {
        if (header == null || header.isEmpty()) throw new ServerError(HTTP_AUTH_CODE_INVALID, "PC-Authorization is missing");
        byte[] expected = user.gost ? GostRoutes.hmac(user.kAuth, GostRoutes.hash(raw)) : Crypto.hmac(user.kAuth, Crypto.sha256(raw));
        byte[] given;
        try {
            given = Crypto.fromHex(header.trim());
        } catch (IllegalArgumentException e) {
            throw new ServerError(HTTP_AUTH_CODE_INVALID, "PC-Authorization is not hex");
        }
        if (!Crypto.same(expected, given)) throw new ServerError(HTTP_AUTH_CODE_INVALID, "Authorization code is invalid");
    }

    /** The fields NetworkClient adds to signed bodies: time_interval (v4+), key_index and device_fingerprint (v5+). */
    private void checkSignedFields(Route route, Call c) throws ServerError {
        if (c.body.containsKey("time_interval")) {
            long tick = c.needLong("time_interval");
            long own = now() / 1000 / c.user.authInterval;
            if (Math.abs(tick - own) > tickTolerance) throw new ServerError(HTTP_AUTH_CODE_INVALID, "time_interval is out of range");
        }
        if (c.body.containsKey("key_index") && c.needLong("key_index") != c.user.keyIndex) {
            throw new ServerError(KEY_INDEX_WRONG, "Key index is wrong");
        }
        String fp = c.str("device_fingerprint");
        if (!route.register && fp != null && c.user.fingerprint != null && !fp.equals(c.user.fingerprint)) {
            throw new ServerError(DEVICE_FINGERPRINT_MISMATCH, "Device fingerprint mismatch");
        }
        if (!c.user.activated) throw new ServerError(KEY_NOT_ACTIVATED, "Key is not activated");
    }

    // ---------------------------------------------------------------- answers

    /** {"answer":{"result":{"error_code":"0",..}, k1:v1, ..}} with status 200. */
    public static Reply ok(Object... keyValues) {
        Map<String, Object> answer = Json.obj("result", Json.obj("error_code", "0", "error_message", "Success"));
        answer.putAll(Json.obj(keyValues));
        return json(Json.obj("answer", answer));
    }

    public static Reply json(Map<String, Object> body) {
        return new Reply(200, JSON_TYPE, Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    /** The error envelope parseErrorResponse reads; error_code is a string. */
    public static Reply error(int code, String message) {
        Map<String, Object> body = Json.obj("answer", Json.obj("result",
                Json.obj("error_code", Integer.toString(code), "error_message", message)));
        return new Reply(httpStatusOf(code), JSON_TYPE, Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- handlers

    /** PATCH U: public_key, autosign_public_key, device_fingerprint, push_address; each optional. */
    private Reply register(Call c) throws ServerError {
        ServerUser u = c.user;
        String fp = c.str("device_fingerprint");
        if (fp != null && u.fingerprint != null && !fp.equals(u.fingerprint)) {
            throw new ServerError(FPRINT_IS_NOT_EMPTY, "Fingerprint is already set");
        }
        String pkHex = c.str("public_key");
        java.security.PublicKey pk = null, autosign = null;
        if (pkHex != null) {
            if (u.publicKeyHex != null && !u.publicKeyHex.equalsIgnoreCase(pkHex)) {
                throw new ServerError(PUBKEY_IS_NOT_EMPTY, "Public key is already registered");
            }
            pk = u.gost ? GostRoutes.publicKey(pkHex) : parseKey(pkHex);
        }
        String autosignHex = c.str("autosign_public_key");
        if (autosignHex != null) autosign = parseKey(autosignHex);
        Object push = c.body.get("push_address");
        if (push != null && !(push instanceof Map)) throw new ServerError(JSON_REQUEST_INCORRECT, "push_address is not an object");

        if (fp != null) u.fingerprint = fp;
        if (pk != null) { u.publicKey = pk; u.publicKeyHex = pkHex.toLowerCase(Locale.ROOT); }
        if (autosign != null) { u.autosignPublicKey = autosign; u.autosignPublicKeyHex = autosignHex.toLowerCase(Locale.ROOT); }
        if (push != null) {
            @SuppressWarnings("unchecked") Map<String, Object> p = (Map<String, Object>) push;
            u.pushAddress = p;
        }
        return u.appExtra == null ? ok() : ok("app_extra", Json.obj("app_extra", u.appExtra));
    }

    private static java.security.PublicKey parseKey(String hex) throws ServerError {
        try {
            return Crypto.ecPublicKey(hex);
        } catch (Exception e) {
            throw new ServerError(JSON_REQUEST_INCORRECT, "Public key cannot be read");
        }
    }

    /** POST U/events: event_type plus optional push_address/device; recorded. */
    private Reply event(Call c) throws ServerError {
        String type = c.need("event_type");
        events.add(new ServerEvent(c.user.systemId, c.user.userId, type, c.header("PC-Request-Id"), c.body));
        return ok();
    }

    /** POST U/remote/templates: template_type, template_value. */
    private Reply registerTemplate(Call c) throws ServerError {
        String type = c.need("template_type");
        String value = c.need("template_value");
        if (!c.user.extAuthMethods.contains(type)) {
            throw new ServerError(EXT_AUTH_TYPE_NOT_SUPPORTED, "Template type " + type + " is not supported");
        }
        c.user.templates.put(type, value);
        return ok();
    }

    /** GET R/templates: the registered template type. */
    private Reply authTemplate(Call c) throws ServerError {
        if (c.user.templates.isEmpty()) throw new ServerError(EXT_AUTH_TEMPLATE_NOT_FOUND, "No template registered");
        return ok("auth_template", c.user.templates.keySet().iterator().next());
    }

    /**
     * POST R/update (restore, unsigned): template_type and authorize_data must match the registered
     * template; the user gets new keys, returned as key_json to be activated with the userId.
     */
    private Reply restore(Call c) throws ServerError {
        ServerUser u = c.user;
        if ((u.flags & 0x800) == 0) throw new ServerError(REMOTE_UPDATE_DISABLED, "Remote update is disabled");
        if (u.needsOnlineCredentials()) throw new ServerError(REMOTE_UPDATE_ERROR, "Remote update needs an offline key");
        String stored = u.templates.get(c.need("template_type"));
        if (stored == null) throw new ServerError(EXT_AUTH_TEMPLATE_NOT_FOUND, "No template registered");
        if (!stored.equalsIgnoreCase(c.need("authorize_data"))) throw new ServerError(EXT_AUTH_FAILED, "Codeword mismatch");
        u.newKeys();
        u.publicKey = null;
        u.publicKeyHex = null;
        u.autosignPublicKey = null;
        u.autosignPublicKeyHex = null;
        u.fingerprint = null;
        return ok("key_updated", Json.obj("key_json", u.json(u.userId)));
    }

    private Reply certificateStatus(Call c) throws ServerError {
        if (c.user.certificateStatus == null) throw new ServerError(NO_CERT_REQUEST, "No certificate request");
        return ok("certificate_status", c.user.certificateStatus);
    }

    /** R/key/activate (unsigned): activation = b64(SHA256(SHA256(code || salt) || TS)). */
    private Reply activate(Call c) throws ServerError {
        ServerUser u = c.user;
        if (!u.needsOnlineCredentials()) throw new ServerError(CREDENTIALS_NOT_INITIALIZED, "Key has no online credentials");
        byte[] given = b64Field(c, "activation");
        long ts = c.needLong("timestamp");
        byte[] inner = Crypto.sha256(Crypto.utf8(u.activationCode), u.credentialsSalt);
        if (!matchesEitherTimestamp(ts, t -> Crypto.sha256(inner, t), given)) {
            throw new ServerError(ACTIVATION_CODE_INCORRECT, "Activation code is incorrect");
        }
        u.activated = true;
        return ok("credentials", Json.obj("credential_value", Crypto.b64(u.credentialValue)));
    }

    private Reply credentialsSalt(Call c) throws ServerError {
        if (!c.user.needsOnlineCredentials()) throw new ServerError(CREDENTIALS_NOT_INITIALIZED, "Key has no online credentials");
        return ok("credentials", Json.obj("salt", c.user.getCredentialsSalt()));
    }

    /** U/key/credentials/set: confirm_code = b64(HMAC(kHMAC, check_value || TS)). */
    private Reply setCredentials(Call c) throws ServerError {
        ServerUser u = c.user;
        if (!u.needsOnlineCredentials()) throw new ServerError(CREDENTIALS_NOT_INITIALIZED, "Key has no online credentials");
        long ts = c.needLong("timestamp");
        byte[] check = b64Field(c, "check_value");
        byte[] code = b64Field(c, "confirm_code");
        if (!matchesEitherTimestamp(ts, t -> Crypto.hmac(u.kHmac, check, t), code)) {
            throw new ServerError(INVALID_HMAC, "Confirmation code is invalid");
        }
        u.checkValue = check;
        return ok("credentials", Json.obj("credential_value", Crypto.b64(u.credentialValue)));
    }

    /** U/key/credentials/auth: auth_value = b64(SHA256(check_value || TS)). */
    private Reply checkCredentials(Call c) throws ServerError {
        ServerUser u = c.user;
        if (!u.needsOnlineCredentials()) throw new ServerError(CREDENTIALS_NOT_INITIALIZED, "Key has no online credentials");
        if (u.checkValue == null) throw new ServerError(PASSWORD_NOT_SET, "Password is not set");
        long ts = c.needLong("timestamp");
        byte[] given = b64Field(c, "auth_value");
        if (!matchesEitherTimestamp(ts, t -> Crypto.sha256(u.checkValue, t), given)) {
            throw new ServerError(PASSWORD_INCORRECT, "Password is incorrect");
        }
        return ok("credentials", Json.obj("credential_value", Crypto.b64(u.credentialValue)));
    }

    private static byte[] b64Field(Call c, String key) throws ServerError {
        try {
            return Crypto.fromB64(c.need(key));
        } catch (IllegalArgumentException e) {
            throw new ServerError(JSON_REQUEST_INCORRECT, "Field " + key + " is not base64");
        }
    }

    /** The SDK encodes the timestamp minimal big-endian (longToBytes); 8 bytes is accepted too. */
    private static boolean matchesEitherTimestamp(long ts, java.util.function.Function<byte[], byte[]> f, byte[] given) {
        return Crypto.same(f.apply(Crypto.minimalBE(ts)), given) || Crypto.same(f.apply(Crypto.fullBE(ts)), given);
    }
}
