/*
 * Static helpers used across the SDK: they sort a scanned QR payload into a PCSDK.PCQRType, check
 * whether a user's key may sign, parse and compare expiry dates, build random printable strings
 * and log time-sync results. analyzeQRValue tries JSON first and falls back to a newline-separated
 * numeric format. checkKeyValidity relies on isValidDate, which compares by calendar day only. The
 * shared presenter reads the static otpClock when it logs most results, so otpClock must be set
 * before a sync reports TIME_ALREADY_CORRECT, TIME_CORRECTED or ERROR_CONNECTIVITY_ISSUE.
 */
package tech.brisavik.sdk.v5;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.security.SecureRandom;

import org.json.JSONObject;

class PCSDKUtils {
    private static final String TAG = "PCSDKUtils";

    /**
     * These codes are matched against the first line of a plain-text QR: 203 means a transaction,
     * and 201 or 202 means a user.
     */
    protected static int QR_TYPE_FULL_KEYVALUE = 201;
    protected static int QR_TYPE_HALF_KEYVALUE = 202;
    protected static int QR_TYPE_TRANSACTIONS = 203;

    protected static int FINGERPRINT_LEN_DEFAULT = 8;
    protected static int CODE_LEN_DEFAULT = 6;

    protected static final int INTERVAL_DEFAULT = 60 * 3;

    protected static int HANDLES_BACKGROUND_TIMEOUT = 15 * 1000;

    protected static TOTPClock otpClock;

    private static PCSDK getPCSDK() {
        return PCSDK.getInstance();
    }

    /**
     * Null, empty or unrecognised input returns None. JSON keys are tested in a fixed priority:
     * auth_template, then the transaction keys, then user_id, then type "login", then the eKYC URL
     * key.
     */
    protected static PCSDK.PCQRType analyzeQRValue(String qr_value) {
        PCSDK.PCQRType result = PCSDK.PCQRType.None;
        if (null != qr_value && !qr_value.isEmpty()) {
            boolean isJsonQR = false;
            // If parsing fails, for example on plain text, the exception is swallowed and isJsonQR
            // stays false. A JSON object that matches no key stays None and is never parsed as
            // text.
            try {
                JSONObject jo = new JSONObject(qr_value);
                if (jo.has("auth_template")) {
                    result = PCSDK.PCQRType.PCRestoreRequisites;
                } else if (jo.has("transaction_data") || (jo.has("transaction_id"))) {
                    result = PCSDK.PCQRType.PCTransaction;
                } else if (jo.has("user_id")){
                    result = PCSDK.PCQRType.PCUser;
                } else if (jo.has("type") && jo.getString("type").equals("login")){
                    result = PCSDK.PCQRType.PCLogin;
                } else if (jo.has("pc-kyc-connector-url")) {
                    result = PCSDK.PCQRType.PCeKYC;
                }
                // any parsed JSON object is not treated as a plain-text QR
                isJsonQR = true;
            } catch (Exception e) {
            }

            if (!isJsonQR) {
                String[] data = qr_value.split("\\n");
                for (int i = 0; i < data.length; i++) {
                    // Carriage returns are stripped so that CRLF-separated lines still pass the
                    // exact length-3 check.
                    data[i] = data[i].replaceAll("\\r", "");
                }
                try {
                    // A first line of exactly "203" gives a transaction whatever the line count.
                    // Because the length is checked first, a line such as "0203" is never parsed.
                    if ((data.length > 0)
                            && (data[0].length() == 3)
                            && ((Integer.valueOf(data[0])).compareTo(Integer.valueOf(QR_TYPE_TRANSACTIONS)) == 0)) {
                        result = PCSDK.PCQRType.PCTransaction;
                    } else if ((data.length >= 6)
                            && (data.length <= 9)
                            && ((data[0].length() == 3))
                            && (((Integer.valueOf(data[0])).compareTo(Integer.valueOf(QR_TYPE_FULL_KEYVALUE)) == 0)
                            || ((Integer.valueOf(data[0])).compareTo(Integer.valueOf(QR_TYPE_HALF_KEYVALUE)) == 0))) {
                        result = PCSDK.PCQRType.PCUser;
                    }
                } catch (NumberFormatException e) {
                    // first line is not a numeric QR type
                }
            }
        }

        return result;
    }

    // Returns 0 if the key can be used, an error code otherwise
    protected static int checkKeyValidity(PCUser user) {
        // Checks run in order and the first failure wins: 11 for a null user, 13 if the key is not
        // ready to sign, 1 if it has expired.
        if (user == null) {
            return 11;
        }

        if(!user.isReadyToSign()){
            return 13;
        }

        if (!isValidDate(user.getExpirationDate())) {
            return 1;
        }

        return 0;
    }

    /**
     * REGULAR delegates to the one-argument check. AUTOSIGN skips the readiness check, requires a
     * nonzero handleAutoSign (23 otherwise) and still checks expiry. Any other value, null
     * included, returns 7.
     */
    protected static int checkKeyValidity(PCUser user, PCTransactionsManager.SIGN_TYPE signType) {
        if (PCTransactionsManager.SIGN_TYPE.REGULAR == signType) {
            return checkKeyValidity(user);
        } else if (PCTransactionsManager.SIGN_TYPE.AUTOSIGN == signType) {
            if (user == null) {
                return 11;
            }

            if (user.handleAutoSign == 0l) {
                return 23;
            }

            if (!isValidDate(user.getExpirationDate())) {
                return 1;
            }
        } else {
            return 7;
        }

        return 0;
    }


    /**
     * dateStr must be non-null, because the fallback steps dereference it. Parsing tries
     * dd.MM.yyyy first, then yyyy-MM-dd on the first 10 characters only, so a trailing time part
     * is ignored; after that it treats the string as an epoch number.
     */
    protected static Date convertStringToDate(String dateStr) {
        Date date = null;
        try {
            date = new SimpleDateFormat("dd.MM.yyyy").parse(dateStr);
        } catch (Exception e) {
        }

        if (date == null) {
            String yearlyDateStr = dateStr.substring(0, Math.min(dateStr.length(), 10));
            try {
                date = new SimpleDateFormat("yyyy-MM-dd").parse(yearlyDateStr);
            } catch (Exception e) {
            }
        }

        if (date == null) {
            date = new Date();
            long unixTime = Utilities.parseLong(dateStr);
            // A value of up to 10 characters is taken as seconds and scaled to milliseconds, while
            // a 13-digit value is used as milliseconds unchanged.
            if (dateStr.length() <= 10) {
                unixTime *= 1000;
            }
            date.setTime(unixTime);
        }

        return date;
    }

    /**
     * date must be non-null. A millisecond value of at most 10 digits is treated as seconds and
     * multiplied by 1000, the same rule convertStringToDate uses.
     */
    protected static boolean isValidDate(Date date) {
        Calendar cNow = Calendar.getInstance();
        Calendar cDateToCheck = Calendar.getInstance();
        String dateStr = String.valueOf(date.getTime());
        if (dateStr.length() <= 10) {
            cDateToCheck.setTimeInMillis(date.getTime() * 1000);
        } else {
            cDateToCheck.setTimeInMillis(date.getTime());
        }
        // compare year
        int nYearNow = cNow.get(Calendar.YEAR);
        int nYearToCheck = cDateToCheck.get(Calendar.YEAR);
        // compare day of year
        int nDayOfYearNow = cNow.get(Calendar.DAY_OF_YEAR);
        int nDayOfYearToCheck = cDateToCheck.get(Calendar.DAY_OF_YEAR);

        // The time of day is ignored, so a key stays valid through its whole expiry day. Both
        // calendars use the default time zone.
        return (nYearToCheck > nYearNow || (nYearToCheck == nYearNow && nDayOfYearToCheck >= nDayOfYearNow));
    }

    /**
     * Each round draws 4 × stringLength random bytes and keeps only those in 33..126, which is
     * printable ASCII without the space. Java bytes are signed, so negative values are rejected as
     * well. For length 6 that is 24 bytes, of which about 9 are expected to qualify, so one round
     * usually suffices. A length of 0 returns "", and a negative length throws
     * NegativeArraySizeException.
     */
    static protected String generateRandomASCIIString(int stringLength) {
        int minPrintableASCIISymbol = 33;
        int maxPrintableASCIISymbol = 126;
        StringBuilder stringBuilder = new StringBuilder();
        SecureRandom random = new SecureRandom();
        int cycleCount = 0;
        do {
            byte bytes[] = new byte[stringLength * 4];
            random.nextBytes(bytes);
            for (byte b : bytes) {
                if (b >= minPrintableASCIISymbol && b <= maxPrintableASCIISymbol) {
                    stringBuilder.append((char) b);
                    // Breaking here stops surplus qualifying bytes from being appended, and the
                    // while condition then ends the loop.
                    if (stringBuilder.length() == stringLength) {
                        break;
                    }
                }
            }
            cycleCount++;
        } while (stringBuilder.length() < stringLength);
        LogSystem.d(TAG, "Generated string of length " + stringBuilder.length() + " by " + cycleCount + " cycles");

        return stringBuilder.toString();
    }
    protected static PCSyncTimeController.Presenter presenter = new PCSyncTimeController.Presenter() {
        @Override
        public void onStarted() {
            LogSystem.i(TAG, "PCSyncTimeController onStarted fired");
        }
        @Override
        public void onDone(PCSyncTimeController.Result result) {
            LogSystem.i(TAG, "PCSyncTimeController onDone fired");
            // Once PCSDK has finished, results are ignored and not logged.
            if (getPCSDK().isFinish) return;
            switch (result) {
                case TIME_ALREADY_CORRECT:
                    LogSystem.i(TAG, "   PCSyncTimeController::onDone::TIME_ALREADY_CORRECT::" + otpClock.currentTimeMillis() + ", " + System.currentTimeMillis());
                    break;
                case TIME_CORRECTED:
                    LogSystem.i(TAG, "   PCSyncTimeController::onDone::TIME_CORRECTED::" + otpClock.currentTimeMillis() + ", " + System.currentTimeMillis());
                    break;
                case ERROR_CONNECTIVITY_ISSUE:
                    LogSystem.i(TAG, "   PCSyncTimeController::onDone::ERROR_CONNECTIVITY_ISSUE::" + otpClock.currentTimeMillis() + ", " + System.currentTimeMillis());
                    break;
                case CANCELLED_BY_USER:
                    LogSystem.i(TAG, "   PCSyncTimeController::onDone::CANCELLED_BY_USER");
                    break;
                default:
                    // Any Result not listed above throws IllegalArgumentException naming that
                    // value.
                    throw new IllegalArgumentException(String.valueOf(result));
            }
        }
    };
}
