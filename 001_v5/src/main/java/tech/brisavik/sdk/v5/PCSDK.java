/*
 * Holds the process-wide SDK state in a single static instance that init creates and reset marks
 * finished, and exposes static entry points that read or change it. init builds the helper objects
 * and registers the instance as an observer of the process lifecycle, so that onStart and onStop
 * drive resume and pause. It then checks the device for root and for high-risk apps, and sends one
 * event for each stored user that collects events. Most setters and checks log a warning and do
 * nothing when init has not run. Callbacks elsewhere go through runOnCallbackThread, which uses
 * the main-thread setting stored here, and clearCaches removes the .tbd files that transactions
 * write into the cache directory.
 */
package tech.brisavik.sdk.v5;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

public class PCSDK implements DefaultLifecycleObserver {

    /**
     * Log levels passed to setLogLevel, which forwards them to Logger.setLevel; the non-zero
     * values are the distinct bits 1, 2 and 4.
     */
    public static final int PC_NO_LOGGING = 0;
    public static final int PC_LOG_DEBUG = 1;
    public static final int PC_LOG_KEY_VALUES = 2;
    public static final int PC_LOG_VERBOSE = 4;

    /**
     * Single shared instance; every init call replaces it, and reset leaves it non-null and only
     * marks it finished.
     */
    private static PCSDK instance;
    private Context context;
    /**
     * Package names excluded from the permission-based high-risk test in getSpyAppsList, even when
     * they request both flagged permissions.
     */
    private static final List trustedPackages = new ArrayList() {
        {
            add("com.sec.android.easyMover");
            add("com.google.android.apps.nbu.files");
            add("com.kaspersky.kes");
            add("com.kms.free");
            add("com.huawei.appmarket");
            add("com.huawei.hwid");
        }
    };

    /**
     * Package names that getSpyAppsList reports whenever they are installed, whatever permissions
     * they request.
     */
    private static final List remoteAccessPackages = new ArrayList() {
        {
            add("com.teamviewer.quicksupport.market");
            add("com.teamviewer.host.market");
            add("com.teamviewer.pilot");
        }
    };

    /**
     * Set by reset; once true, isInitialized returns false and resume and pause return early until
     * init creates a new instance.
     */
    protected boolean finished;
    /**
     * Written under the instance lock by resume and pause, and read by isPaused without the lock.
     */
    private boolean paused = false;
    /**
     * Set to true by init; runOnCallbackThread reads it to decide whether callbacks are posted to
     * the main looper.
     */
    private boolean callbacksInMainThread;
    boolean fixedApiVersion = false;
    /**
     * Holds the map passed to setCustomHttpHeaders by reference; null means no custom headers, and
     * init clears it.
     */
    Map customHttpHeaders;
    InteractionManager eventSender;
    KeyStorageHandler storage;
    DeviceInfo deviceInfo;
    PCAutoSigner autoSigner;

    /**
     * Returns null before the first init and the finished instance after reset;
     * PCSDKApplication.getPCSDK passes the result through unchecked.
     */
    static PCSDK getInstance() {
        return instance;
    }

    PCSDK() {
    }

    /**
     * Creates PCSDK singleton instance. For example, it is automatically called from {@link PCSDKApplication} in the {@code onCreate()} method.
     *
     * @param context Application context
     */
    public static synchronized void init(Context context) {
        Logger.info("PCSDK-SDK", "   --- init started");

        // Each call builds a fresh instance and replaces the previous one.
        instance = new PCSDK();
        // The context and the other fields are assigned before the root and app checks below,
        // because checkRoot and getSpyAppsList read instance.context after testing only for a null
        // instance.
        instance.context = context;
        instance.finished = false;

        // The time correction state is shared through FingerprintConfig and read by getRealTime,
        // so the corrected time is available only after init.
        FingerprintConfig.timeCorrectionPrefs = new TimeCorrectionPrefs(context);

        final TimeSynchronizer timeSynchronizer = new TimeSynchronizer(FingerprintConfig.timeCorrectionPrefs);
        timeSynchronizer.sync(FingerprintConfig.config);

        instance.eventSender = new InteractionManager();

        instance.storage = new KeyStorageHandler(context);

        instance.deviceInfo = new DeviceInfo();

        instance.autoSigner = new PCAutoSigner();

        CryptoStoreUtils.init(context);

        instance.callbacksInMainThread = true;

        instance.customHttpHeaders = null;

        // Lifecycle observers must be added on the main thread, so the registration is posted to
        // the main looper; onStart and onStop are not delivered until it runs.
        new Handler(context.getMainLooper()).post(() -> ProcessLifecycleOwner.get().getLifecycle().addObserver(instance));

        Logger.info("PCSDK-SDK", "Checking root access on the device");

        // Root detection runs synchronously during init. A positive result sends one RootDetected
        // event for each stored user with event collection enabled, and nothing is sent when
        // storage is empty.
        if (PCSDK.checkRoot()) {
            Logger.error("PCSDK-SDK", "Root access is detected");

            List<PCUser> userList = PCUsersManager.listStorage();

            if (userList.size() > 0) {
                Logger.info("PCSDK-SDK", "Storage is not empty, trying to send event RootDetected for each key");

                for (PCUser user : userList){
                    if (!user.isCollectEvents()) continue;
                    instance.eventSender.sendEvent(user, new PCEvent(PCEvent.Type.RootDetected), new PCGeneralCallback() {
                        @Override
                        public void success() {
                            Logger.info("PCSDK-SDK", "Event about the root access for user " + user.userId +
                                    " was registered");
                        }

                        @Override
                        public void error(PCError pcError, PCNetError pcNetError) {
                            // Uses the SDK error message when present, otherwise the network error
                            // message.
                            Logger.error("PCSDK-SDK", "Could not send event about the root access for user " + user.userId +
                                    ": " + (pcError != null ? pcError.getMessage() : pcNetError.getMessage()));
                        }
                    });
                }
            }
        }

        Logger.info("PCSDK-SDK", "Checking high risk apps on the device");

        // Follows the same pattern as the root check: the map of package name to label is attached
        // to a HighRiskAppsDetected event for each user that collects events.
        HashMap spyAppsList = PCSDK.getSpyAppsList();

        if (!spyAppsList.isEmpty()){
            Logger.error("PCSDK-SDK", "High risk apps were found on the device");

            List<PCUser> userList = PCUsersManager.listStorage();

            if (userList.size() > 0) {
                Logger.info("PCSDK-SDK", "Storage is not empty, trying to send event HighRiskAppsDetected for each key");

                for (PCUser user : userList){
                    if (!user.isCollectEvents()) continue;

                    instance.eventSender.sendEvent(user, new PCEvent(PCEvent.Type.HighRiskAppsDetected, spyAppsList), new PCGeneralCallback() {
                        @Override
                        public void success() {
                            Logger.info("PCSDK-SDK", "Event about detection of high risk apps for user " + user.userId +
                                    " was registered");
                        }

                        @Override
                        public void error(PCError pcError, PCNetError pcNetError) {
                            Logger.error("PCSDK-SDK", "Could not send event about high risk apps for user " + user.userId +
                                    ": " + (pcError != null ? pcError.getMessage() : pcNetError.getMessage()));
                        }
                    });
                }
            }
        }

        Logger.info("PCSDK-SDK", "   --- init finished");
    }

    /**
     * Sets an implementation of {@link AlternativeLogger}.
     *
     * @param logger Implementation of {@link AlternativeLogger} or null to remove alternative logger
     *               and set default system logger
     */
    public static synchronized void setAlternativeLogger(@Nullable AlternativeLogger logger) {
        // Null restores Logger.defaultAlternativeLogger instead of leaving no logger set.
        Logger.alternativeLogger = logger == null ? Logger.defaultAlternativeLogger : logger;
    }

    /**
     * Resets internal SDK state
     */
    public static synchronized void reset() {
        Logger.info("PCSDK-SDK", "   --- resetting state...");

        if (instance == null) {
            Logger.warn("PCSDK-SDK", "SDK instance in null");
            return;
        }

        // Key handles are released first. Removal of the observer is then posted to the main
        // looper, so lifecycle callbacks can still arrive after this returns, but once finished is
        // set, resume and pause return early.
        PCUsersManager.releaseAllKeyHandles();

        new Handler(instance.context.getMainLooper()).post(() -> ProcessLifecycleOwner.get().getLifecycle().removeObserver(instance));

        instance.finished = true;
    }

    /**
     * Deletes all {@link PCUser}s from the key storage
     */
    public static synchronized void removeAllUsers() {

        // Requires an unfinished instance, because deleting the crypto key uses instance.context.
        if (!isInitialized()) {
            Logger.warn("PCSDK-SDK", "SDK is not initialized");
            return;
        }

        Logger.info("PCSDK-SDK", "Removing all users");
        // Each user is reset before it is deleted; the delete result is only logged, so a failed
        // deletion does not stop the loop.
        for (PCUser user : PCUsersManager.listStorage()) {
            user.reset();
            Logger.info("PCSDK-SDK", "Deleted user " + user.getUserId() + ": " + PCUsersManager.delete(user));
        }

        // The encryption key is deleted after all users, and the closing reset call marks the
        // instance finished, so isInitialized stays false until init runs again.
        Logger.info("PCSDK-SDK", "Deleted encryption key: " + CryptoStoreUtils.deleteKey(instance.context));

        reset();
    }

    /**
     * Gets corrected real time
     *
     * @return Corrected real time
     */
    public static synchronized long getRealTime() {
        // Reads the prefs that init installed and that TimeSynchronizer synced.
        return FingerprintConfig.timeCorrectionPrefs.getCorrectedTimeMillis();
    }

    /**
     * Configures whether callbacks are executed in the main thread
     *
     * @param isInMainThread whether to invoke callbacks in the main thread, defaults to true
     */
    public static synchronized void setCallbacksInvokedInMainThread(boolean isInMainThread) {
        if (instance == null) {
            Logger.warn("PCSDK-SDK", "SDK instance in null");
            return;
        }

        instance.callbacksInMainThread = isInMainThread;
    }

    /**
     * Unlike the setter, this is not synchronized; it returns false before init, which makes
     * runOnCallbackThread run callbacks inline.
     */
    public static boolean areCallbacksInvokedInMainThread() {
        if (instance == null) {
            Logger.warn("PCSDK-SDK", "SDK instance in null");
            return false;
        }

        return instance.callbacksInMainThread;
    }

    /**
     * Checks if SDK internal instance is initialized
     * @return true is SDK singleton instance is initialized, false otherwise
     */
    public static boolean isInitialized() {
        // Also false after reset, because reset keeps the instance and only sets finished; most
        // other static methods check just for a null instance and so still act on a finished one.
        return !(instance == null || instance.finished || instance.context == null ||
                instance.eventSender == null || instance.storage == null ||
                instance.deviceInfo == null || instance.autoSigner == null);
    }

    /**
     * Sets log level
     * @param logLevel log level
     */
    public static void setLogLevel(int logLevel) {
        Logger.setLevel(logLevel);
    }

    /**
     * Sets whether the API version is fixed
     *
     * @param isFixed true to fix the API version, defaults to false
     */
    public static void setFixedApiVersion(boolean isFixed) {
        if (instance == null) {
            Logger.warn("PCSDK-SDK", "SDK instance in null");
            return;
        }

        Logger.info("PCSDK-SDK", "API version is fixed: " + isFixed);
        instance.fixedApiVersion = isFixed;
    }

    /**
     * Checks root on the device's operation system. This method does not require any storage key and
     * can be used separately from user-related flows of the SDK
     *
     * @return true if root is detected
     */
    public static boolean checkRoot() {
        Logger.info("PCSDK-SDK","   --- checkRoot started");

        if (instance == null) {
            Logger.warn("PCSDK-SDK", "SDK instance in null");
            return false;
        }

        // RootChecker logs through the SDK logger. Any Error thrown during the check is logged and
        // treated as not rooted, while exceptions propagate to the caller.
        RootChecker checker = new RootChecker(instance.context);
        checker.setLogger(Logger.logger);
        try {
            return checker.isRooted();
        } catch (Error ex) {
            Logger.exception("PCSDK-SDK", "Caught exception while checking root", ex);
            return false;
        }
    }

    @Nullable
    public static synchronized Map<String, String> getCustomHttpHeaders() {
        // Returns the stored map itself, the same object that was passed to setCustomHttpHeaders.
        if (instance == null) {
            Logger.warn("PCSDK-SDK", "SDK instance in null");
            return null;
        }

        return instance.customHttpHeaders;
    }

    /**
     * Sets custom HTTP headers
     *
     * @param customHttpHeaders map of header names and values. May be null to reset headers
     */
    public static synchronized void setCustomHttpHeaders(@Nullable Map<String, String> customHttpHeaders) {
        if (instance == null) {
            Logger.warn("PCSDK-SDK", "SDK instance in null");
            return;
        }

        instance.customHttpHeaders = customHttpHeaders;
    }

    public static HashMap<String, String> getSpyAppsList() {
        Logger.info("PCSDK-SDK","   --- getSpyAppsList started");
        // An empty map is returned when init has not run, so callers such as init can simply test
        // isEmpty.
        HashMap<String, String> spyAppsList = new HashMap<>();
        if (instance == null) {
            Logger.warn("PCSDK-SDK", "SDK instance in null");
            return spyAppsList;
        }

        PackageManager pm = instance.context.getPackageManager();
        // Permissions are requested together with the package list so that requestedPermissions
        // can be inspected below.
        List<PackageInfo> pkgList = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);

        for (PackageInfo pkgInfo : pkgList) {
            if (pkgInfo == null || pkgInfo.packageName == null ) {
                continue;
            }

            // Packages with no requested permissions skip the permission test but are still
            // matched against the remote-access list below; the host app's own package is skipped
            // here.
            if (pkgInfo.requestedPermissions != null) {
                if (pkgInfo.packageName.equals(instance.context.getPackageName())) {
                    continue;
                }

                List<String> permissions = Arrays.asList(pkgInfo.requestedPermissions);
                // A package is flagged only when it requests both the usage-stats and the overlay
                // permission, is not in trustedPackages and is not a system app; for example, a
                // user-installed app that asks only for the overlay permission is not reported.
                if (permissions.contains(Manifest.permission.PACKAGE_USAGE_STATS) &&
                        permissions.contains(Manifest.permission.SYSTEM_ALERT_WINDOW) &&
                        !trustedPackages.contains(pkgInfo.packageName) &&
                        !PCSDK.isSystemApp(pkgInfo)) {
                    String applicationName = pm.getApplicationLabel(pkgInfo.applicationInfo).toString();
                    spyAppsList.put(pkgInfo.packageName, applicationName);
                    Logger.info("PCSDK-SDK","getSpyAppsList():package = " + pkgInfo.packageName +
                            ", applicationName = " + applicationName);
                }
            }

            // Listed remote-access packages are added even if they are system apps or lack those
            // permissions; a package that matches both tests is put twice with the same label and
            // ends up as one entry.
            if (remoteAccessPackages.contains(pkgInfo.packageName)) {
                String applicationName = pm.getApplicationLabel(pkgInfo.applicationInfo).toString();
                spyAppsList.put(pkgInfo.packageName, applicationName);
                Logger.info("PCSDK-SDK","getSpyAppsList():package = " + pkgInfo.packageName +
                        ", applicationName = " + applicationName);
            }
        }

        Logger.info("PCSDK-SDK","   --- getSpyAppsList finished");
        return spyAppsList;
    }

    private static boolean isSystemApp(PackageInfo pkgInfo) {
        // True when the FLAG_SYSTEM bit is set in the application info flags.
        return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }
    /**
     * Gets SDK version
     *
     * @return Version string
     */
    public static String getVersion() {
        // A constant literal, so it is available before init.
        return "6.0.397";
    }

    /**
     * Detects {@link PCQRType} of the provided {@code qrValue}
     *
     * @param qrValue input QR code
     * @return {@link PCQRType} value
     */
    public static PCQRType analyzeQRValue(String qrValue) {
        // Delegates to FingerprintConfig without touching the instance, so it works before init.
        return FingerprintConfig.detectQrType(qrValue);
    }

    /**
     * Gets Application Context
     * @return Application Context
     */
    public static synchronized Context getContext() {
        // Returns null before init without logging, unlike most other accessors.
        if (instance == null) {
            return null;
        }
        return instance.context;
    }

    public static void setHandlesBackgroundTimeout(int timeout) {
        // Negative values are ignored and the previous timeout is kept; zero is accepted.
        if (timeout >= 0) {
            FingerprintConfig.handlesBackgroundTimeout = timeout;
        }
    }

    /**
     * Runs the runnable inline unless main-thread callbacks are enabled and the caller is on
     * another thread, in which case it is posted to the main looper; for example, a call from a
     * worker thread is posted, while a call already on the main thread runs at once.
     */
    protected static void runOnCallbackThread(Runnable runnable) {
        if (instance != null && instance.context != null && PCSDK.areCallbacksInvokedInMainThread()) {
            Looper mainLooper = instance.context.getMainLooper();
            if (mainLooper != null && mainLooper.getThread() != null && !mainLooper.getThread().equals(Thread.currentThread())) {
                Logger.debug("PCSDK-SDK", "Posting callback execution to a main thread");
                new Handler(instance.context.getMainLooper()).post(runnable);
            } else {
                runnable.run();
            }
        } else {
            runnable.run();
        }
    }

    public static synchronized void clearCaches() {
        if (instance == null) {
            Logger.warn("PCSDK-SDK", "SDK instance in null");
            return;
        }

        // Lists only the top-level names in the cache directory; list returns null when the
        // directory cannot be read.
        String[] files = instance.context.getCacheDir().list();

        if (files == null) {
            Logger.info("PCSDK-SDK", "No files in cache dir");
            return;
        }

        for (String filePath : files){
            Logger.info("PCSDK-SDK", "File in cache: " + filePath);
            // Deletes only .tbd files, the binary transaction data written by
            // PCTransaction.appendBinaryData; other cache files are logged and kept.
            if (filePath.endsWith(".tbd")) {
                File file = new File(instance.context.getCacheDir(), filePath);
                Logger.info("PCSDK-SDK", "Deleted: " + file.delete());
            }
        }
    }

    public enum PCQRType {
        PCUser,
        PCTransaction,
        PCRestoreRequisites,
        PCLogin,
        PCeKYC,
        None
    }

    /**
     * Called from onStart when the process comes to the foreground; one timestamp is passed to
     * both AppStateTracker and DeviceInfo so that they record the same resume time.
     */
    void resume() {
        synchronized (this) {
            try {
                Logger.info("PCSDK-SDK", "   --- resuming...");

                if (finished) {
                    Logger.warn("PCSDK-SDK", "SDK has been already finished, cannot resume");
                    return;
                }

                paused = false;
                final long curTime = System.currentTimeMillis();
                AppStateTracker.markResumed(curTime);
                deviceInfo.recordResume(curTime);
            } catch (Exception ex) {
                Logger.exception("PCSDK-SDK", "Failed to resume PCSDK", ex);
            }
        }
    }

    /**
     * Called from onStop; DeviceInfo timers are stopped before the pause time is recorded. Like
     * resume, this locks the instance rather than the class, so it does not wait on the static
     * synchronized methods.
     */
    void pause() {
        synchronized (this) {
            try {
                Logger.info("PCSDK-SDK", "pause...");

                if (finished) {
                    Logger.warn("PCSDK-SDK", "SDK has been already finished, cannot pause");
                    return;
                }

                paused = true;
                final long curTime = System.currentTimeMillis();
                AppStateTracker.markPaused(curTime);
                deviceInfo.stopTimers();
                deviceInfo.recordPause(curTime);
            } catch (Exception ex) {
                Logger.exception("PCSDK-SDK", "Failed to pause PCSDK", ex);
            }
        }
    }

    protected boolean isPaused() {
        return paused;
    }

    //region lifecycle
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {

    }

    /**
     * ProcessLifecycleOwner's start and stop events serve as the foreground and background
     * signals; the other lifecycle callbacks are left empty.
     */
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        Logger.info("Lifecycle", "App in foreground");
        resume();
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Logger.info("Lifecycle", "App in background");
        pause();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {

    }
    //endregion

}
