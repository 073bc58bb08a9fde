/*
 * Holds one key challenge (user id, system id, flag bits, challenge string and expiration value)
 * read from a JSON object by parse, with protected accessors for code in this package.
 */
package tech.brisavik.sdk.v5;

import org.json.JSONObject;

/**
 * Plain holder for a key challenge, filled by parse from a JSON object; the setters do no
 * validation.
 */
class PCKeyChallenge {

    /**
     * Filled from the JSON key user_id; the next fields likewise come from system_id, key_flags,
     * challenge and expiration_timestamp.
     */
    private String userId;
    private String systemId;
    private int keyFlags;
    private String challenge;
    private String expirationDate;

    protected String getUserId() {
        return userId;
    }

    protected void setUserId(String userId) {
        this.userId = userId;
    }

    protected String getSystemId() {
        return systemId;
    }

    protected void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    protected int getKeyFlags() {
        return keyFlags;
    }

    protected void setKeyFlags(int keyFlags) {
        this.keyFlags = keyFlags;
    }

    protected String getChallenge() {
        return challenge;
    }

    protected void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    protected String getExpirationDate() {
        return expirationDate;
    }

    protected void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Calls every setter once, so each call overwrites all five fields and a reused instance keeps
     * nothing from an earlier parse.
     */
    protected void parse(JSONObject jsonObject) {
        setUserId(Utilities.getStringOrNull(jsonObject, "user_id"));
        setSystemId(Utilities.getStringOrNull(jsonObject, "system_id"));
        setKeyFlags(Utilities.getIntOrZero(jsonObject, "key_flags"));
        setChallenge(Utilities.getStringOrNull(jsonObject, "challenge"));
        // "expiration_timestamp" is kept unconverted as a string in expirationDate.
        setExpirationDate(Utilities.getStringOrNull(jsonObject, "expiration_timestamp"));
    }
}
