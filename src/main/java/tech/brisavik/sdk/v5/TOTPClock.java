/*
 * Supplies the device time shifted by a stored offset in seconds. currentTimeMillis and
 * getMillisToSeconds read the offset through getTimeCorrectionSeconds. That method loads the
 * offset from the default SharedPreferences once and keeps it until setTimeCorrectionSeconds or a
 * change notification clears the cache. getTimeCorrectionSeconds and setTimeCorrectionSeconds both
 * run under lock.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Caches the clock offset stored under "timeCorrectionSeconds". The cache is dropped on every
 * write and on every change notification, so the next read reloads it. SharedPreferences holds
 * listeners weakly, so notifications stop once this instance is no longer referenced.
 */
class TOTPClock implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final SharedPreferences prefs;
    private final Object lock = new Object();
    private Integer timeCorrectionMinutesCache;
    private Integer timeCorrectionSecondsCache;

    protected TOTPClock(final Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    protected long currentTimeMillis() {
        // 1000L keeps the multiplication in long. Example: an offset of -90 gives a time 90 000 ms
        // behind the device clock.
        long correctionMillis = getTimeCorrectionSeconds() * 1000L;

        return System.currentTimeMillis() + correctionMillis;
    }

    protected long getMillisToSeconds() {
        return Utilities.toSeconds(currentTimeMillis());
    }

    protected int getTimeCorrectionSeconds() {
        synchronized (lock) {
            if (timeCorrectionSecondsCache == null) {
                try {
                    // An int is expected. A value stored as a string makes getInt throw
                    // ClassCastException, and the fallback parses it instead; for example "-30"
                    // gives -30.
                    this.timeCorrectionSecondsCache =
                            prefs.getInt("timeCorrectionSeconds", 0);
                } catch (ClassCastException ignored) {
                    this.timeCorrectionSecondsCache = Integer.valueOf(
                            prefs.getString("timeCorrectionSeconds", "0")
                    );
                }
            }

            return this.timeCorrectionSecondsCache;
        }
    }

    protected void setTimeCorrectionSeconds(int correctionInSeconds) {
        synchronized (lock) {
            prefs.edit().putInt("timeCorrectionSeconds", correctionInSeconds).apply();

            // apply writes to disk asynchronously, but the in-memory SharedPreferences already
            // holds the new value, so the next read reloads the new offset.
            timeCorrectionSecondsCache = null;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String s) {
        // Android passes a null key when the preferences are cleared.
        if (s == null) {
            return;
        }

        if (s.equals("timeCorrectionMinutes")) {
            this.timeCorrectionMinutesCache = null;
        }

        if (s.equals("timeCorrectionSeconds")) {
            this.timeCorrectionSecondsCache = null;
        }
    }
}
