// Stand-in for the confirmation server, for the example and tests: what the server keeps for one
// user (its symmetric keys, activation code, online credentials, registered keys, push data,
// templates, certificate and scoring settings) and the import values it issues (QR 201/202 text,
// JSON v3, XML) in the forms TextUserImporter, JsonV3UserImporter and XmlUserImporter read.
package server;

import java.security.PublicKey;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ServerUser {
    /** Key flag: the activation and the password are checked by the server (KeyFlags 0x10000). */
    public static final int FLAG_ONLINE_CREDENTIALS = 0x10000;
    public static final int FLAG_FINGERPRINT = 0x1;
    public static final int FLAG_EVENTS = 0x2;

    final String systemId;
    final String userId;
    final String baseUrl;
    final int apiVersion;
    String systemName = "Test system";
    String userName;
    int flags;
    int keyIndex = 1;
    int authInterval = 180;
    int signInterval = 180;
    LocalDate expiration = LocalDate.now().plusYears(1);
    List<String> extAuthMethods = new ArrayList<>(Collections.singletonList("codeword"));

    byte[] kHmac;
    byte[] kAuth;
    String activationCode;

    // online credentials (flag 0x10000)
    final byte[] credentialsSalt = Crypto.random(16);
    final byte[] credentialValue = Crypto.random(32);
    byte[] checkValue;
    boolean activated;
    /** A GOST user (GostRoutes): its HMACs and signatures are GOST ones. */
    boolean gost;

    // registered by the SDK
    String publicKeyHex;
    PublicKey publicKey;
    String autosignPublicKeyHex;
    PublicKey autosignPublicKey;
    String fingerprint;
    Map<String, Object> pushAddress;
    final Map<String, String> templates = new LinkedHashMap<>();

    // set by the test or example through the Java API
    Map<String, Object> certificateStatus;
    Map<String, Object> scoringSettings = new LinkedHashMap<>();
    String appExtra;

    ServerUser(String systemId, String userId, int flags, String baseUrl, int apiVersion) {
        this.systemId = systemId;
        this.userId = userId;
        this.userName = userId;
        this.flags = flags;
        this.baseUrl = baseUrl;
        this.apiVersion = apiVersion;
        newKeys();
        // users without online credentials count as activated for the server
        activated = (flags & FLAG_ONLINE_CREDENTIALS) == 0;
    }

    /** Mints a new kHMAC || kAuth and activation code. */
    void newKeys() {
        kHmac = Crypto.random(32);
        kAuth = Crypto.random(32);
        // the legacy blob is unpadded by stripping trailing 0x0B bytes, so kAuth must not end in one
        while (kAuth[31] == 0x0B) kAuth[31] = (byte) Crypto.RANDOM.nextInt();
        activationCode = String.format("%06d", Crypto.RANDOM.nextInt(1_000_000));
    }

    // ------------------------------------------------------------ state read by tests

    public String getSystemId() { return systemId; }
    public String getUserId() { return userId; }
    public int getKeyFlags() { return flags; }
    public int getKeyIndex() { return keyIndex; }
    public String getActivationCode() { return activationCode; }
    public byte[] getHmacKey() { return kHmac.clone(); }
    public byte[] getAuthKey() { return kAuth.clone(); }
    /** kHMAC || kAuth, 64 bytes. */
    public byte[] getKeyValue() { return Crypto.concat(kHmac, kAuth); }
    public int getAuthInterval() { return authInterval; }
    public int getSignInterval() { return signInterval; }
    public boolean needsOnlineCredentials() { return (flags & FLAG_ONLINE_CREDENTIALS) != 0; }
    /** For online-credentials users: whether key/activate succeeded. Always true for the others. */
    public synchronized boolean isActivated() { return activated; }
    public String getCredentialsSalt() { return Crypto.b64(credentialsSalt); }
    public synchronized boolean isPasswordSet() { return checkValue != null; }
    public synchronized PublicKey getPublicKey() { return publicKey; }
    public synchronized String getPublicKeyHex() { return publicKeyHex; }
    public synchronized PublicKey getAutosignPublicKey() { return autosignPublicKey; }
    public synchronized String getFingerprint() { return fingerprint; }
    public synchronized Map<String, Object> getPushAddress() { return pushAddress; }
    public synchronized Map<String, String> getTemplates() { return new LinkedHashMap<>(templates); }

    /** Verifies a hex DER ECDSA signature over data with the public key the SDK registered. */
    public synchronized boolean verifyWithPublicKey(byte[] data, String signatureHex) {
        return publicKey != null && Crypto.verify(publicKey, data, signatureHex);
    }

    // ------------------------------------------------------------ settings made by tests

    /** Status answered by pki/get_certificate_status (a PCCertificateInfo.Status name); b64 values may be null. */
    public synchronized void setCertificateStatus(String status, String certRequestB64, String certificateB64) {
        certificateStatus = Json.obj("status", status);
        if (certRequestB64 != null) certificateStatus.put("cert_request", certRequestB64);
        if (certificateB64 != null) certificateStatus.put("certificate", certificateB64);
    }

    /** The scoring_settings object as JSON text, e.g. {"gib_sb":{"customer_id":..,"target_url":..}}; "{}" = none. */
    public synchronized void setScoringSettings(String json) {
        scoringSettings = Json.parseObject(json);
    }

    /** app_extra string sent back on registration. */
    public synchronized void setAppExtra(String appExtra) { this.appExtra = appExtra; }

    public synchronized void setExpiration(LocalDate date) { expiration = date; }

    public synchronized void setSystemName(String name) { systemName = name; }

    // ------------------------------------------------------------ import values

    /** QR text 201: raw key value in hex; the user is activated on import. */
    public synchronized String qrRaw() {
        return qr("201", Crypto.hex(getKeyValue()));
    }

    /** QR text 202: legacy blob encrypted with the activation code. */
    public synchronized String qrEncrypted() {
        return qr("202", Crypto.hex(legacyBlob()));
    }

    private String qr(String type, String key) {
        return String.join("\n", type, systemId, userId, systemName, key,
                expiration.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), Integer.toString(flags), "-", baseUrl);
    }

    /** XML user: legacy blob encrypted with the activation code. */
    public synchronized String xml() {
        return "<PCUser><userId>" + userId + "</userId><systemId>" + systemId + "</systemId>"
                + "<expDate>" + expiration.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + "</expDate>"
                + "<encryptedKey>" + Crypto.b64(legacyBlob()) + "</encryptedKey>"
                + "<interactionExternalURL>" + baseUrl + "</interactionExternalURL>"
                + "<withFingerPrint>" + ((flags & 0x1) != 0) + "</withFingerPrint>"
                + "<collectEvent>" + ((flags & 0x2) != 0) + "</collectEvent>"
                + "<collectDeviceInfo>" + ((flags & 0x4) != 0) + "</collectDeviceInfo>"
                + "<collectDeviceSIMInfo>" + ((flags & 0x8) != 0) + "</collectDeviceSIMInfo>"
                + "<collectDeviceLocation>" + ((flags & 0x10) != 0) + "</collectDeviceLocation>"
                + "<passPolicy>" + ((flags & 0x60) >> 5) + "</passPolicy>"
                + "<denyStoreWithOSProtection>" + ((flags & 0x80) != 0) + "</denyStoreWithOSProtection>"
                + "<denyRenewPublicKey>" + ((flags & 0x100) != 0) + "</denyRenewPublicKey></PCUser>";
    }

    private byte[] legacyBlob() {
        return Crypto.legacyBlob(Crypto.kek(Crypto.utf8(activationCode), userId), getKeyValue());
    }

    /**
     * JSON v3 user with a key version 6 blob. Its KEK comes from the activation code, or, for
     * online-credentials users, from the credential value the server hands out on key/activate.
     */
    public synchronized String json() {
        return json(activationCode);
    }

    /** JSON v3 user whose (offline) blob is encrypted with the given activation code, e.g. for restore. */
    synchronized String json(String code) {
        Map<String, Object> m = jsonHeader();
        byte[] password = needsOnlineCredentials() ? credentialValue : Crypto.utf8(code);
        byte[][] blob = Crypto.v6Blob(Crypto.kek(password, userId), getKeyValue());
        m.put("encrypted_key", Json.obj("data", Crypto.b64(blob[0]), "iv", Crypto.b64(blob[1]), "hmac", Crypto.b64(blob[2])));
        m.put("kek_digits", code.length());
        m.put("is_delayed", false);
        if (needsOnlineCredentials()) m.put("credentials_salt", getCredentialsSalt());
        return Json.write(m);
    }

    /** JSON v3 user carrying the raw key value (key_content); activated on import. */
    public synchronized String jsonRaw() {
        Map<String, Object> m = jsonHeader();
        m.put("key_content", Crypto.b64(getKeyValue()));
        return Json.write(m);
    }

    private Map<String, Object> jsonHeader() {
        return Json.obj("system_id", systemId, "system_name", systemName, "user_id", userId, "user_name", userName,
                "pc_external_url", baseUrl, "pc_key_version", 6, "pc_api_version", apiVersion,
                "key_index", keyIndex, "key_flags", flags, "type", 0,
                "expiration_timestamp", expiration.toString(),
                "system_settings", Json.obj("auth_code_time_sampling_interval", authInterval,
                        "confirm_code_time_sampling_interval", signInterval),
                "ext_auth_available_methods", new ArrayList<>(extAuthMethods));
    }
}
