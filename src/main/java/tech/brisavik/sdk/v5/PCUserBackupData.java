package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Data that is necessary to restore a user
 */
public class PCUserBackupData {
    /**
     * Package-private, so PCUserRestore fills the fields directly when it builds a backup.
     */
    String userId, systemId, externalUrl, userName, encodedCodeword, deviceName;
    long creationTimeMillis;
    int type, keyVersion;
    byte[] iv;

    @Nullable
    public static PCUserBackupData fromJson(String input) {
        // Any parse failure or missing required key gives null; a partly filled object is never
        // returned.
        PCUserBackupData userBackupData = null;

        try {
            JSONObject jsonObject = new JSONObject(input);
            userBackupData = new PCUserBackupData();
            // getString and getLong throw on a missing key, so user_id, system_id, user_name,
            // external_url, encoded_codeword, creation_time and device_name are all required.
            userBackupData.userId = jsonObject.getString("user_id");
            userBackupData.systemId = jsonObject.getString("system_id");
            userBackupData.userName = jsonObject.getString("user_name");
            userBackupData.externalUrl = jsonObject.getString("external_url");
            userBackupData.encodedCodeword = jsonObject.getString("encoded_codeword");
            userBackupData.creationTimeMillis = jsonObject.getLong("creation_time");
            userBackupData.deviceName = jsonObject.getString("device_name");
            // A missing or null type reads as 0.
            if (jsonObject.has("type") && !jsonObject.isNull("type")){
                userBackupData.type = jsonObject.getInt("type");
            } else userBackupData.type = PCUser.PCUSER_TYPE_ECDSA;
            // A backup without key_version is treated as version 5, which restoreBackup decrypts
            // with WesternCryptoHelper because 5 is below 6.
            if (jsonObject.has("key_version") && !jsonObject.isNull("key_version")) {
                userBackupData.keyVersion = jsonObject.getInt("key_version");
            } else userBackupData.keyVersion = 5;
            // Without "iv" the field stays null, and restoreBackup passes that null to
            // decryptData.
            if (jsonObject.has("iv") && !jsonObject.isNull("iv")){
                userBackupData.iv = ByteConverter.base64ToByte(jsonObject.getString("iv"));
            } else userBackupData.iv = null;
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCUserBackupData", "Parsing backup data from json failed", e);
            userBackupData = null;
        }

        return userBackupData;
    }

    /**
     * This userId is globally unique
     *
     * @return userId (network id)
     */
    @NonNull
    public String getUserId() {
        return userId;
    }

    /**
     * System Id to which this user belongs
     *
     * @return systemId (network id)
     */
    @NonNull
    public String getSystemId() {
        return systemId;
    }

    /**
     * External URL of the server to which this user connects
     *
     * @return full url pointing to the server
     */
    @NonNull
    public String getExternalUrl() {
        return externalUrl;
    }

    /**
     * User name on the server
     *
     * @return user name
     */
    @NonNull
    public String getUserName() {
        return userName;
    }

    /**
     * Codeword encrypted in Base64 encoding
     *
     * @return encoded codeword
     */
    @NonNull
    public String getEncodedCodeword() {
        return encodedCodeword;
    }

    /**
     * Time when this user backup was created
     *
     * @return time in milliseconds since epoch
     */
    public long getCreationTimeMillis() {
        return creationTimeMillis;
    }

    /**
     * Name of the device on which this backup was created
     *
     * @return device name
     */
    @NonNull
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Get type version of this user
     *
     * @return user type
     */

    public int getType() {
        return type;
    }

    public byte[] getIV() { return iv; }

    /**
     * type and key_version are always written, so a round trip through fromJson keeps them. iv is
     * written only when present, matching its optional read.
     */
    @Nullable
    public String toJson() {
        String json = null;

        try {
            JSONObject data = new JSONObject();
            data.put("user_id", userId);
            data.put("system_id", systemId);
            data.put("user_name", userName);
            data.put("external_url", externalUrl);
            data.put("encoded_codeword", encodedCodeword);
            data.put("creation_time", creationTimeMillis);
            data.put("device_name", deviceName);
            data.put("type", type);
            data.put("key_version", keyVersion);
            if (iv != null)
                data.put("iv", ByteConverter.byteToBase64String(iv));

            json = data.toString();
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCUserBackupData", "Creating json failed", e);
        }

        return json;
    }

    @NonNull
    @Override
    public String toString() {
        // Only the id, name, creation time and device name are printed; the encrypted codeword, iv
        // and URL stay out of the output.
        return "PCUserBackupData{" +
                "pcUserId='" + userId + '\'' +
                ", pcUserName='" + userName + '\'' +
                ", creationTimeMillis=" + creationTimeMillis +
                ", deviceName='" + deviceName + '\'' +
                '}';
    }
}
