/*
 * Decides whether the device looks rooted from three checks that read only the build tags, the
 * file system and a native library. isRooted stops at the first check that returns true, so the
 * native check runs only when the first two find nothing. The logging flag set with setLogging
 * only chooses whether findings are written through Logger; it never changes a result.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Root detection: an su binary on one of the usual paths, a build signed with test keys, and the
 * native check of RootBeerNative when its library is loaded.
 */
class RootChecker {
    private static final String LOG_TAG = "RootChecker";
    /**
     * Every entry ends with a slash. The Java check joins entries with "su" through File, while
     * the native check concatenates strings, so there the slash matters: "/system/xbin/" + "su"
     * gives "/system/xbin/su".
     */
    private static final String[] SU_PATHS = {
            "/data/local/",
            "/data/local/bin/",
            "/data/local/xbin/",
            "/sbin/",
            "/su/bin/",
            "/system/bin/",
            "/system/bin/.ext/",
            "/system/bin/failsafe/",
            "/system/sd/xbin/",
            "/system/usr/we-need-root/",
            "/system/xbin/",
            "/cache/",
            "/data/",
            "/dev/"
    };

    private final Context context;
    private boolean logging;

    RootChecker(Context context) {
        this.context = context;
    }

    void setLogging(boolean logging) {
        this.logging = logging;
    }

    boolean isRooted() {
        return detectTestKeys() || checkForSuBinary() || checkForRootNative();
    }

    private boolean detectTestKeys() {
        String buildTags = Build.TAGS;
        // Null build tags are treated as having no test keys.
        boolean found = buildTags != null && buildTags.contains("test-keys");
        if (found && logging)
            Logger.logWarning(LOG_TAG, "Build tags contain test-keys");
        return found;
    }

    private boolean checkForSuBinary() {
        for (String path : SU_PATHS) {
            if (new File(path, "su").exists()) {
                if (logging)
                    Logger.logWarning(LOG_TAG, path + "su found");
                return true;
            }
        }
        return false;
    }

    private boolean checkForRootNative() {
        RootBeerNative rootBeerNative = new RootBeerNative();
        // When the native library did not load, this check returns false, so a missing library
        // alone never marks the device as rooted.
        if (!rootBeerNative.isLoaded()) {
            if (logging)
                Logger.logInfo(LOG_TAG, "Native root check library is not loaded");
            return false;
        }
        String[] paths = new String[SU_PATHS.length];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = SU_PATHS[i] + "su";
        }
        rootBeerNative.setLogDebugMessages(logging);
        // Any positive count from checkForRoot means rooted; zero or a negative value does not.
        boolean found = rootBeerNative.checkForRoot(paths) > 0;
        if (found && logging)
            Logger.logWarning(LOG_TAG, "Native check found su");
        return found;
    }
}
