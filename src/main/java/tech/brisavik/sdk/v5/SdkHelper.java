/*
 * Static helpers shared across the SDK. They classify scanned QR content and return numeric result
 * codes from user checks before signing. They also parse and compare expiration dates, generate
 * random printable strings, and provide a listener that logs the outcome of clock synchronisation.
 * The QR type codes and default lengths are non-final statics. totpClock must be set before
 * timeSyncListener receives any result other than a cancellation, because those branches read it.
 */
package tech.brisavik.sdk.v5;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

abstract class SdkHelper {
    private static final String LOG_TAG = "u";
    /**
     * Codes expected as the whole first line of a line-based QR payload: 201 and 202 mark a user,
     * 203 a transaction.
     */
    protected static int userQrCodeTypeA = 201;
    protected static int userQrCodeTypeB = 202;
    protected static int transactionQrCodeType = 203;
    protected static int defaultTotpLength = 8;
    protected static int defaultPinLength = 6;
    protected static int timeSyncTimeoutMs = 15 * 1000;
    protected static TOTPClock totpClock;

    private static PCSDK getSdkInstance() {
        return PCSDK.getInstance();
    }

    protected static TimeSync.TimeSyncListener timeSyncListener = new TimeSync.TimeSyncListener() {
        @Override
        public void onStarted() {
            Logger.logInfo("u", "PCSyncTimeController onStarted fired");
        }

        @Override
        public void onDone(TimeSync.TimeSyncResult timeSyncStatus) {
            Logger.logInfo(LOG_TAG, "PCSyncTimeController onDone fired");
            // Results that arrive after the SDK instance reports it is finishing are ignored.
            if (getSdkInstance().isFinish)
                return;

            switch (timeSyncStatus) {
                case TIME_ALREADY_CORRECT:
                    Logger.logInfo(LOG_TAG, "   PCSyncTimeController::onDone::TIME_ALREADY_CORRECT::" + totpClock.currentTimeMillis() + ", " + System.currentTimeMillis());
                    break;
                case TIME_CORRECTED:
                    Logger.logInfo(LOG_TAG, "   PCSyncTimeController::onDone::TIME_CORRECTED::" + totpClock.currentTimeMillis() + ", " + System.currentTimeMillis());
                    break;
                case ERROR_CONNECTIVITY_ISSUE:
                    Logger.logInfo(LOG_TAG, "   PCSyncTimeController::onDone::ERROR_CONNECTIVITY_ISSUE::" + totpClock.currentTimeMillis() + ", " + System.currentTimeMillis());
                    break;
                case CANCELLED_BY_USER:
                    Logger.logInfo(LOG_TAG, "   PCSyncTimeController::onDone::CANCELLED_BY_USER");
                    break;
                // Any status not handled above throws IllegalArgumentException.
                default:
                    throw new IllegalArgumentException(timeSyncStatus+"");
            }
        }
    };

    /**
     * JSON content is tested key by key in priority order, so a payload with both auth_template
     * and user_id counts as restore requisites. Null, empty or unrecognised content yields None.
     */
    protected static PCSDK.PCQRType parseQrType(String content) {
        PCSDK.PCQRType type = PCSDK.PCQRType.None;

        if (content != null && !content.isEmpty()) {
            boolean isJsonValid = false;

            try {
                JSONObject jRequest = new JSONObject(content);
                if (jRequest.has("auth_template")) {
                    type = PCSDK.PCQRType.PCRestoreRequisites;
                } else if (jRequest.has("transaction_data") || jRequest.has("transaction_id")) {
                    type = PCSDK.PCQRType.PCTransaction;
                } else if (jRequest.has("user_id")) {
                    type = PCSDK.PCQRType.PCUser;
                } else if (jRequest.has("type") && jRequest.getString("type").equals("login")) {
                    type = PCSDK.PCQRType.PCLogin;
                } else if(jRequest.has("pc-kyc-connector-url")) {
                    type = PCSDK.PCQRType.PCeKYC;
                }
                // Reached for any parsable JSON object, even one matching no key, so such content
                // stays None and is never tried as the line format.
                isJsonValid = true;
            } catch (Exception ignored) {}

            // not JSON: line-based format with the type code in the first line
            if (!isJsonValid) {
                // Carriage returns are stripped so that CRLF payloads compare the same as LF ones.
                String[] lines = content.split("\\n");
                for (int i = 0; i < lines.length; i++)
                    lines[i] = lines[i].replaceAll("\\r", "");
                try {
                    // A three-character first line equal to 203 means a transaction at any line
                    // count, while 201 or 202 mean a user only with 6 to 9 lines. A non-numeric
                    // first line throws NumberFormatException and leaves None.
                    if (lines.length > 0 && lines[0].length() == 3 && Integer.valueOf(lines[0]).compareTo(transactionQrCodeType) == 0)
                        type = PCSDK.PCQRType.PCTransaction;
                    else if (lines.length >= 6 && lines.length <= 9 && lines[0].length() == 3 &&
                            (Integer.valueOf(lines[0]).compareTo(userQrCodeTypeA) == 0
                           || Integer.valueOf(lines[0]).compareTo(userQrCodeTypeB) == 0))
                        type = PCSDK.PCQRType.PCUser;
                } catch (NumberFormatException ignored) {}
            }
        }
        return type;
    }

    /**
     * Returns 0 when the user can sign; otherwise it returns the code of the first failing check.
     * That is 11 for no user, 13 when the user is not ready to sign, and 1 when the expiration day
     * is before today.
     */
    protected static int validateUserForSigning(PCUser user) {
        int res = 0;

        if (user == null)
            res = 11;
        else if (!user.isReadyToSign())
            res = 13;
        else if (!SdkHelper.isDateNotInPast(user.getExpirationDate()))
            res = 1;

        return res;
    }

    /**
     * AUTOSIGN skips the readiness check and tests only presence and expiry. Any other sign type,
     * null included, gives 7.
     */
    protected static int validateUserForSignType(PCUser user, PCTransactionsManager.SIGN_TYPE signType) {
        int res = 0;

        if (PCTransactionsManager.SIGN_TYPE.REGULAR == signType)
            res = validateUserForSigning(user);
        else if (PCTransactionsManager.SIGN_TYPE.AUTOSIGN == signType) {
            if (user == null)
                res = 11;
            else if (!SdkHelper.isDateNotInPast(user.getExpirationDate()))
                res = 1;
        } else res = 7;

        return res;
    }

    /**
     * Tries dd.MM.yyyy first, then yyyy-MM-dd on at most the first ten characters, so a trailing
     * time part is ignored. Last, it reads the digits as an epoch value.
     */
    protected static Date parseDate(String dateStr) {
        Date dateObj = null;
        try {
            dateObj = new SimpleDateFormat("dd.MM.yyyy").parse(dateStr);
        } catch (Exception e) {}
        if (dateObj == null) {
            int max = Math.min(dateStr.length(), 10);
            String tempDate = dateStr.substring(0, max);
            try {
                dateObj = new SimpleDateFormat("yyyy-MM-dd").parse(tempDate);
            } catch (Exception e2) {}
        }
        // Fallback: non-digits are dropped. A string of ten characters or fewer is read as seconds
        // and multiplied by 1000, and a longer one as milliseconds. Text with no digits becomes -1
        // before the same scaling.
        if (dateObj == null) {
            long epoch = Utilities.parseLongDigits(dateStr);
            dateObj = new Date();
            if (dateStr.length() <= 10)
                epoch = epoch * 1000L;
            dateObj.setTime(epoch);
        }

        return dateObj;
    }

    /**
     * Compares calendar year and day of year in the default time zone, so any time on the current
     * day counts as not past.
     */
    protected static boolean isDateNotInPast(Date expDate) {
        Calendar calNow = Calendar.getInstance(); // current date
        Calendar calExp = Calendar.getInstance(); // expiration date
        long timestamp = expDate.getTime();
        // A value of ten or fewer digits is taken as seconds, for example 1700000000 becomes
        // 1700000000000 milliseconds.
        if (String.valueOf(timestamp).length() <= 10)
            timestamp = timestamp * 1000;
        calExp.setTimeInMillis(timestamp);

        int yearExp = calExp.get(Calendar.YEAR);
        int yearNow = calNow.get(Calendar.YEAR);
        int dayOfYearExp = calExp.get(Calendar.DAY_OF_YEAR);
        int dayOfYearNow = calNow.get(Calendar.DAY_OF_YEAR);

        return yearExp > yearNow || (yearExp == yearNow && dayOfYearExp >= dayOfYearNow);
    }

    /**
     * Each round draws size*4 random bytes and keeps only those in 33..126, the printable ASCII
     * range. Signed bytes in that range pass about 94 times in 256, so extra rounds run until the
     * length is reached. A size of zero returns an empty string after one round.
     */
    protected static String generateRandomString(int size) {
        char minChar = 33;
        char maxChar = 126;
        int cycles = 0;

        StringBuilder sb = new StringBuilder();

        do {
            byte[] bytes = new byte[size*4];
            new SecureRandom().nextBytes(bytes);

            for (byte b: bytes) {
                if (b >= minChar && b <= maxChar) {
                    sb.append((char) b);
                    // Stops mid-round once the string is full, so the result is never longer than
                    // size.
                    if (sb.length() == size)
                        break;
                }
            }

            cycles++;
        } while (sb.length() < size);

        Logger.logDebug(LOG_TAG, "Generated string by "+cycles+" cycles");
        return sb.toString();
    }
}
