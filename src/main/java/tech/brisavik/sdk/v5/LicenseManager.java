/*
 * Fetches, decrypts and parses licenses for a user. downloadLicenses asks the interaction manager
 * for encrypted licenses and decrypts each one with a key derived from the user's auth key. It
 * then merges the decrypted licenses into the stored list and reports either that list or an
 * error. parseEncryptedLicense reads the server form and parseLicenseContent reads the decrypted
 * form, and both return null on any missing field. exportLicense writes the same fields that
 * parseLicenseContent reads back.
 */
package tech.brisavik.sdk.v5;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetLicensesCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

abstract class LicenseManager {

    /**
     * The method is static and synchronized, so the lock is on the LicenseManager class while the
     * request is issued.
     */
    static synchronized void downloadLicenses(final PCUser user, final PCGetLicensesCallback cb) {
        Logger.logInfo("PCLicenseManager", "   --- downloadLicenses");

        PCSDK.getInstance().interactionManager.getLicenses(user, new PCGetLicensesCallback() {
            @Override
            public void success(List<PCLicense> licenses) {
                Logger.logInfo("PCLicenseManager", "Got " + licenses.size() + " licenses; trying to decrypt");

                List<PCLicense> decrypted = new ArrayList<>();

                for (PCLicense l : licenses) {
                    // A license that fails to decrypt is dropped from the result, and
                    // decryptLicense logs why.
                    PCError err = decryptLicense(user, l);

                    if (err == null) {
                        Logger.logDebug("PCLicenseManager", "Decrypted license: " + l);
                        decrypted.add(l);
                    }
                }

                List<PCLicense> stored = PCSDK.getInstance().storageManager.readLicenses();

                // Merge lists
                for (PCLicense l : decrypted) {
                    if (!stored.contains(l)) {
                        stored.add(l);
                    }
                }

                // The whole merged list, expired entries included, goes to success as soon as any
                // one license has validUntil later than the current time in seconds. For example,
                // 1000 against a current time of 999 passes. If no license qualifies, or the list
                // is empty, the callback gets an error with code 14.
                for (PCLicense l : stored) {
                    if (l.validUntil > System.currentTimeMillis() / 1000L) {
                        cb.success(stored);
                        return;
                    }
                }

                cb.error(new PCNetError(14));
            }

            @Override
            public void error(PCNetError e) {
                cb.error(e);
            }
        });
    }


    /**
     * PBKDF2 runs for 2000 iterations over the unwrapped kAuth, with the UTF-8 bytes of the user
     * id as salt. The derived key then decrypts keyMaterial with signingKey, which holds the bytes
     * parsed from the "iv" field. On success it sets content and returns null. On failure it
     * returns the error and leaves content unchanged.
     */
    static PCError decryptLicense(PCUser user, PCLicense license) {
        CryptoHelper.KEKGenerationResult kekResult = user.getCryptoHelper().PBKDF2(
                user.getKeyCipher().unwrap(user.kAuth),
                user.userId.getBytes(StandardCharsets.UTF_8),
                2000);

        if (kekResult.error != null) {
            Logger.logError("PCLicenseManager", "Failed to generate key: " + kekResult.error);
            return kekResult.error;
        }

        CryptoHelper.CryptographyOperationResult decryptResult = user.getCryptoHelper().decryptData(kekResult.key, license.keyMaterial, license.signingKey);

        if (decryptResult.error != null) {
            Logger.logError("PCLicenseManager", "Failed to decrypt license: " + decryptResult.error);
            return decryptResult.error;
        }

        license.content = new String(decryptResult.result, StandardCharsets.UTF_8);
        return null;
    }

    /**
     * Each required field is checked in turn, and the first one missing or null logs and returns
     * null. A missing "iv" key makes getString throw, so that case also returns null through the
     * catch.
     */
    static PCLicense parseEncryptedLicense(JSONObject object) {
        try {
            PCLicense license = new PCLicense();

            if (!object.has("valid_until") || object.isNull("valid_until")) {
                Logger.logError("PCLicenseManager", "Failed to parse license from json" + object + ": no valid_until");
                return null;
            }
            license.validUntil = object.getLong("valid_until");

            if (!object.has("name") || object.isNull("name")) {
                Logger.logError("PCLicenseManager", "Failed to parse license from json" + object + ": no name");
                return null;
            }
            license.name = object.getString("name");

            if (!object.has("version") || object.isNull("version")) {
                Logger.logError("PCLicenseManager", "Failed to parse license from json" + object + ": no version");
                return null;
            }
            license.version = object.getString("version");


            if (!object.has("encrypted_data") || object.isNull("encrypted_data")) {
                Logger.logError("PCLicenseManager", "Failed to parse license from json" + object + ": no encrypted_data");
                return null;
            }

            JSONObject encryptedData = object.getJSONObject("encrypted_data");

            if (!encryptedData.has("value") || encryptedData.isNull("value")) {
                Logger.logError("PCLicenseManager", "Failed to parse license from json" + object + ": no encrypted_data -> value");
                return null;
            }

            // A null result from base64ToByte is treated as undecodable input.
            license.keyMaterial = ByteConverter.base64ToByte(encryptedData.getString("value"));

            if (license.keyMaterial == null) {
                Logger.logError("PCLicenseManager", "Failed to parse license from json" + object + ": bad base64 for value");
                return null;
            }

            license.signingKey = ByteConverter.base64ToByte(encryptedData.getString("iv"));

            if (license.signingKey == null) {
                Logger.logError("PCLicenseManager", "Failed to parse license from json" + object + ": bad base64 for IV");
                return null;
            }


            return license;
        } catch (Exception ex) {
            Logger.logErrorWithThrowable("PCLicenseManager", "Failed to parse license from json " + object, ex);
            return null;
        }
    }

    /**
     * Reads the decrypted form that exportLicense writes, which has the same fields as the server
     * form except that content is plain text instead of encrypted_data.
     */
    static PCLicense parseLicenseContent(JSONObject object) {
        try {
            PCLicense license = new PCLicense();

            if (!object.has("valid_until") || object.isNull("valid_until")) {
                Logger.logError("PCLicenseManager", "Failed to parse license from json" + object + ": no valid_until");
                return null;
            }
            license.validUntil = object.getLong("valid_until");

            if (!object.has("name") || object.isNull("name")) {
                Logger.logError("PCLicenseManager", "Failed to parse license from json" + object + ": no name");
                return null;
            }
            license.name = object.getString("name");

            if (!object.has("version") || object.isNull("version")) {
                Logger.logError("PCLicenseManager", "Failed to parse license from json" + object + ": no version");
                return null;
            }
            license.version = object.getString("version");


            if (!object.has("content") || object.isNull("content")) {
                Logger.logError("PCLicenseManager", "Failed to parse license from json" + object + ": no content");
                return null;
            }

            license.content = object.getString("content");


            return license;
        } catch (Exception ex) {
            Logger.logErrorWithThrowable("PCLicenseManager", "Failed to parse license from json " + object, ex);
            return null;
        }
    }

    /**
     * Writes content as it stands, so it should be called only after decryption has filled it in.
     */
    static JSONObject exportLicense(PCLicense license) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("valid_until", license.validUntil);
            obj.put("name", license.name);
            obj.put("version", license.version);
            obj.put("content", license.content);
            return obj;
        } catch (Exception ex) {
            Logger.logErrorWithThrowable("PCLicenseManager", "Failed to export license: ", ex);
            return null;
        }
    }
}
