/*
 * Measures how far the device clock is from a server clock and stores the difference in TOTPClock.
 * synchronize starts a new thread that calls onStarted and then onDone with the result of sync.
 * sync picks the first stored user whose external URL builds, makes one HTTP request there, and
 * compares the Date header with the device time read right after the answer arrives.
 */
package tech.brisavik.sdk.v5;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Corrects the clock by the HTTP "Date" header of the server of a stored user. Runs on its own
 * thread; the listener is called on that thread.
 */
class TimeSync {
    private static final String LOG_TAG = "TimeSync";
    private final TOTPClock clock;

    TimeSync(TOTPClock clock) {
        this.clock = clock;
    }

    void synchronize(final TimeSyncListener listener) {
        new Thread(() -> {
            listener.onStarted();
            listener.onDone(sync());
        }).start();
    }

    private TimeSyncResult sync() {
        String url = null;
        List<PCUser> users;
        // init() holds the PCSDK class lock until storageManager is set.
        synchronized (PCSDK.class) {
            users = PCUsersManager.listStorage();
        }
        for (PCUser user : users) {
            // Users without an external URL, or whose URL fails to build, are skipped; the loop
            // keeps the first URL that builds.
            if (user.getPCExternalUrl() != null) {
                url = Utilities.buildUrl(user.getPCExternalUrl(), null);
                if (url != null)
                    break;
            }
        }
        if (url == null) {
            Logger.logWarning(LOG_TAG, "No stored user with a server to synchronize the time with");
            return TimeSyncResult.ERROR_CONNECTIVITY_ISSUE;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(SdkHelper.timeSyncTimeoutMs);
            connection.setReadTimeout(SdkHelper.timeSyncTimeoutMs);
            // The response code is read only to complete the request and its value is ignored, so
            // an error status still yields a time as long as a Date header is present.
            connection.getResponseCode();
            long deviceTime = System.currentTimeMillis();
            // 0 when the answer has no Date header.
            long serverTime = connection.getDate();
            if (serverTime == 0) {
                Logger.logWarning(LOG_TAG, "No Date header in the answer of " + url);
                return TimeSyncResult.ERROR_CONNECTIVITY_ISSUE;
            }
            long differenceMillis = serverTime - deviceTime;
            // Integer division truncates toward zero: a difference of 2 500 ms stores 2 seconds,
            // and -1 500 ms stores -1.
            clock.setTimeCorrectionSeconds((int) (differenceMillis / 1000));
            Logger.logInfo(LOG_TAG, "Server time differs from the device time by " + differenceMillis + " ms");
            // The correction is kept in whole seconds.
            return Math.abs(differenceMillis) > 1000 ? TimeSyncResult.TIME_CORRECTED : TimeSyncResult.TIME_ALREADY_CORRECT;
        } catch (Exception e) {
            Logger.logErrorWithThrowable(LOG_TAG, "Could not get the time from " + url, e);
            return TimeSyncResult.ERROR_CONNECTIVITY_ISSUE;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    interface TimeSyncListener {
        void onStarted();

        void onDone(TimeSyncResult result);
    }

    enum TimeSyncResult {
        TIME_ALREADY_CORRECT,
        TIME_CORRECTED,
        ERROR_CONNECTIVITY_ISSUE,
        CANCELLED_BY_USER
    }
}
