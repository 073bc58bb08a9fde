/*
 * Holds one authentication challenge read from a JSON object. readFromJson fills every field
 * through the setters, so a missing or null key becomes a null string, or zero for the key flags.
 * Of these values, only the challenge can be read back through a getter.
 */
package tech.brisavik.sdk.v5;

import org.json.JSONObject;

class AuthChallengeData {
    private String userId;
    private String systemId;
    private int keyFlags;
    private String challenge;
    private String expirationDate;

    protected void setUserId(String userId) {
        this.userId = userId;
    }

    protected void setSystemId(String systemId) {
        this.systemId = systemId;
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

    protected void setExpirationDate(String v) {
        expirationDate = v;
    }

    protected void readFromJson(JSONObject o) {
        setUserId(Utilities.getStringOrNull(o, "user_id"));
        setSystemId(Utilities.getStringOrNull(o, "system_id"));
        setKeyFlags(Utilities.getIntOrZero(o, "key_flags"));
        setChallenge(Utilities.getStringOrNull(o, "challenge"));
        // The expiration timestamp is kept as the raw JSON string and is not parsed into a date
        // here.
        setExpirationDate(Utilities.getStringOrNull(o, "expiration_timestamp"));
    }
}
