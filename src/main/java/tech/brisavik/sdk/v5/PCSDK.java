package tech.brisavik.sdk.v5;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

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

/**
 * Main class of the library.
 */
public class PCSDK implements DefaultLifecycleObserver {
    /**
     * Set by reset() and cleared by init(). Once it is true, isInitialized() reports false and the
     * lifecycle handlers skip their work, but the instance itself stays in place.
     */
    protected boolean isFinish;

    private static final String LOG_TAG = "PCSDK-SDK";
    // Don't track logging in the app. Use it for the production
    public static final int PC_NO_LOGGING = 0;
    // Debug on the device. No technical data collected
    public static final int PC_LOG_DEBUG = 1;
    // Debug on the device. Log field keys and values
    public static final int PC_LOG_KEY_VALUES = 2;
    // Verbose debug. TEMPORARY, ONLY FOR DEVELOPMENT. DO NOT USE
    public static final int PC_LOG_VERBOSE = 4;

    /**
     * Packages that request both the usage-stats and overlay permissions but are never reported by
     * getSpyAppsList().
     */
    private static final List<String> whiteAppsList = new ArrayList<String>() {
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
     * Packages that getSpyAppsList() reports whenever they are installed, whatever permissions
     * they request.
     */
    private static final List<String> blackAppsList = new ArrayList<String>() {
        {
            add("com.teamviewer.quicksupport.market");
            add("com.teamviewer.host.market");
            add("com.teamviewer.pilot");
        }
    };

    /**
     * Holds the context passed to init(), which stays referenced until the next init() replaces
     * the instance.
     */
    @SuppressLint("StaticFieldLeak")
    private static PCSDK instance;
    private Context context;
    private boolean isInBackground = false;

    /**
     * Every init() resets this to true; see setCallbacksInvokedInMainThread().
     */
    private boolean callbacksInvokedInMainThread;

    /**
     * Only setFixedApiVersion() changes this, and each init() creates an instance where it is
     * false again.
     */
    boolean useFixedApiVersion = false;

    InteractionManager interactionManager;
    StorageManager storageManager;
    DeviceInfo deviceInfo;
    PCAutoSigner autoSigner;
    Map<String, String> customHttpHeaders;

    /**
     * This class is designed as a singleton to provide shared data for all the functions
     *
     * @return Singleton object
     */
    static PCSDK getInstance() {
        // Null before the first init(). After reset() it still returns the finished instance, so
        // callers check isInitialized() rather than null.
        return instance;
    }

    // Package-private: the instance is created by init()
    PCSDK() {
    }

    /**
     * The required initialization method.
     * Call it early enough. Probably in your Application class's onCreate() method.
     *
     * @param context - current context used by the app
     */
    public static synchronized void init(Context context) {
        Logger.logInfo(LOG_TAG, "   --- init started");
        // Initialize a singleton object
        instance = new PCSDK();
        // The instance and its context must be set before checkRoot() and getSpyAppsList() below.
        // Both return false or an empty map without an instance, and both read instance.context.
        instance.context = context;
        instance.isFinish = false;

        // Set up the synchronized clock
        SdkHelper.totpClock = new TOTPClock(context);

        // Synchronize the time with the server right now
        TimeSync timeSync = new TimeSync(SdkHelper.totpClock);
        // Time sync starts here. getRealTime() reads SdkHelper.totpClock, which gets its value
        // only in this method.
        timeSync.synchronize(SdkHelper.timeSyncListener);

        // The managers must exist before the root and app checks below, because detected events
        // are sent through interactionManager.
        instance.interactionManager = new InteractionManager();
        instance.storageManager = new StorageManager(context);
        instance.deviceInfo = new DeviceInfo();
        instance.autoSigner = new PCAutoSigner();
        CryptoStoreUtils.initialize(context);
        instance.callbacksInvokedInMainThread = true;
        instance.customHttpHeaders = null;

        // Register the handle freeing mechanism
        Handler mainHandler = new Handler(context.getMainLooper());
        // Observer registration is posted to the main thread, so it happens after init() returns,
        // not during it.
        mainHandler.post(() -> ProcessLifecycleOwner.get().getLifecycle().addObserver(instance));

        Logger.logInfo(LOG_TAG, "Checking root access on the device");
        // Events go only to stored users that collect events; with an empty storage nothing is
        // sent.
        if (checkRoot()) {
            Logger.logWarning(LOG_TAG, "Root access is detected");
            List<PCUser> storage = PCUsersManager.listStorage();
            if (storage.size() > 0) {
                Logger.logInfo(LOG_TAG, "Storage is not empty, trying to send event RootDetected for each key");
                for (PCUser pcUser : storage) {
                    if (pcUser.isCollectEvents()) {
                        // Sending is asynchronous. init() does not wait for the result, and a
                        // failure is only logged.
                        instance.interactionManager.sendEvent(pcUser, new PCEvent(PCEvent.Type.RootDetected), new PCGeneralCallback() {
                            @Override
                            public void success() {
                                Logger.logInfo(LOG_TAG, "Event about the root access for user " + pcUser.userId + " was registered");
                            }

                            @Override
                            public void error(PCError error, PCNetError netError) {
                                Logger.logWarning(LOG_TAG, "Could not send event about the root access for user " + pcUser.userId + ": " + (error != null ? error.getMessage() : netError.getMessage()));
                            }
                        });
                    }
                }
            }
        }

        Logger.logInfo(LOG_TAG, "Checking high risk apps on the device");
        // Scans every installed package on each init, on the thread that called init().
        HashMap<String, String> appsList = getSpyAppsList();
        if (!appsList.isEmpty()) {
            Logger.logWarning(LOG_TAG, "High risk apps were found on the device");
            List<PCUser> storage = PCUsersManager.listStorage();
            if (storage.size() > 0) {
                Logger.logInfo(LOG_TAG, "Storage is not empty, trying to send event HighRiskAppsDetected for each key");
                for (PCUser pcUser : storage) {
                    if (pcUser.isCollectEvents()) {
                        instance.interactionManager.sendEvent(pcUser, new PCEvent(PCEvent.Type.HighRiskAppsDetected, appsList), new PCGeneralCallback() {
                            @Override
                            public void success() {
                                Logger.logInfo(LOG_TAG, "Event about detection of high risk apps for user " + pcUser.userId + " was registered");
                            }

                            @Override
                            public void error(PCError error, PCNetError netError) {
                                Logger.logWarning(LOG_TAG, "Could not send event about high risk apps for user " + pcUser.userId + ": " + (error != null ? error.getMessage() : netError.getMessage()));
                            }
                        });
                    }
                }
            }
        }

        Logger.logInfo(LOG_TAG, "   --- init finished");
    }

    /**
     * This method allows for using alternative class for logging.
     * After this method is called, SDK will use passed class to log its actions
     * accordingly to the library logging level.
     *
     * @param logger Logging class. Implementing a special interface is required.
     *               To disable external class, pass NULL to this method.
     */
    public static synchronized void setAlternativeLogger(@Nullable AlternativeLogger logger) {
        if (logger == null) {
            // Passing null restores the library's own Android logger as the target.
            logger = Logger.androidLogger;
        }
        Logger.logger = logger;
    }

    /**
     * Clear the static library instance.
     * Always call this method at the end of the application execution.
     * Make sure to call it mainly from the main looper thread.
     * <p>
     * The method does three things:
     * 1. Frees all key handles
     * 2. Removes a listener for application lifecycle events (ON_START and ON_STOP)
     * 3. Marks the static instance of this class as finished
     */
    public static synchronized void reset() {
        Logger.logInfo(LOG_TAG, "   --- resetting state...");
        if (instance == null) {
            Logger.logError(LOG_TAG, "SDK instance in null");
            return;
        }

        // Key handles are freed synchronously, before the observer removal posted below runs.
        PCUsersManager.freeAllKeysHandles();

        Handler mainHandler = new Handler(instance.context.getMainLooper());
        // Removal runs later on the main thread. A lifecycle event delivered before then still
        // reaches the handlers, which check isFinish.
        mainHandler.post(() -> ProcessLifecycleOwner.get().getLifecycle().removeObserver(instance));
        instance.isFinish = true;
    }

    /**
     * Remove all saved users and their keys.
     * The action is irreversible.
     * The encryption key of the storage is deleted as well.
     * The action also resets the SDK instance.
     * To use the SDK further after this method is called, you have to initialize it again.
     */
    public static synchronized void removeAllUsers() {
        if (!isInitialized()) {
            Logger.logError(LOG_TAG, "SDK is not initialized");
            return;
        }

        Logger.logInfo(LOG_TAG, "Removing all users");
        // Each user is reset before deletion. The delete result is only logged, so a failed delete
        // does not stop the loop.
        for (PCUser pcUser : PCUsersManager.listStorage()) {
            pcUser.reset();
            Logger.logInfo(LOG_TAG, "Deleted user " + pcUser.getUserId() + ": " + PCUsersManager.delete(pcUser));
        }
        // The store key is cleared after all users and reset() follows, so the SDK must be
        // initialized again before further use.
        Logger.logInfo(LOG_TAG, "Deleted encryption key: " + CryptoStoreUtils.clearStore(instance.context));
        reset();
    }

    /**
     * Obtain real time.
     * Instead of using a clock from the device (java.lang.System.currentTimeMillis())
     * this method uses a clock synchronized with a server.
     * The return value is the same as of {@link java.lang.System#currentTimeMillis() }
     *
     * @return Current timestamp recalculated to the real time from the device.
     */
    public static synchronized long getRealTime() {
        // Reads the clock created in init(), under the class lock.
        return SdkHelper.totpClock.currentTimeMillis();
    }

    /**
     * This method controls how SDK will behave on invoking provided callbacks and listeners.
     * The library provides ability to disable execution of callbacks on the main
     * thread and run on the initiator thread.
     * The default protocol uses execution on the main thread, but this method allows to change it
     * until next initialization of the SDK or until this method is called again.
     *
     * @param isInMainThread - if true, the default behavior is used. If false, disable execution on the main
     *                       thread
     */
    public static synchronized void setCallbacksInvokedInMainThread(boolean isInMainThread) {
        if (instance == null) {
            Logger.logError(LOG_TAG, "SDK instance in null");
            return;
        }
        instance.callbacksInvokedInMainThread = isInMainThread;
    }

    /**
     * Check whether callbacks will be invoked in the main thread.
     * <p>
     * Use {@link PCSDK#setCallbacksInvokedInMainThread(boolean)} to change this behaviour.
     *
     * @return true if callbacks are invoked in the main thread
     */
    public static boolean areCallbacksInvokedInMainThread() {
        if (instance == null) {
            Logger.logError(LOG_TAG, "SDK instance in null");
            return false;
        }
        return instance.callbacksInvokedInMainThread;
    }

    /**
     * This flag shows, if the SDK has been initialized and has not been reset.
     *
     * @return - is PC SDK in initialized state
     */
    public static boolean isInitialized() {
        // reset() keeps the instance, so a non-null instance is not enough; it must be unfinished
        // and every manager must be present.
        return instance != null &&
                !instance.isFinish &&
                instance.context != null &&
                instance.interactionManager != null &&
                instance.storageManager != null &&
                instance.deviceInfo != null &&
                instance.autoSigner != null;
    }

    /**
     * This method allows to set the required log level for the library
     *
     * @param logLevel Library log level using as a bitmask.
     */
    public static void setLogLevel(int logLevel) {
        // Levels are bit flags, e.g. PC_LOG_DEBUG | PC_LOG_KEY_VALUES gives 3. The level is
        // process-wide and can be set without init().
        Logger.setLevel(logLevel);
    }

    /**
     * This method sets whether the library uses a fixed version of its API.
     *
     * @param isFixed - set to true to use a fixed API version
     */
    public static void setFixedApiVersion(boolean isFixed) {
        if (instance == null) {
            Logger.logError(LOG_TAG, "SDK instance in null");
            return;
        }
        Logger.logInfo(LOG_TAG, "API version is fixed: " + isFixed);
        instance.useFixedApiVersion = isFixed;
    }

    /**
     * Method to manually check device for root access.
     * More information about root detection algorithm can be found in {@link RootChecker} class.
     *
     * @return true - root access on established, otherwise - false.
     */
    public static boolean checkRoot() {
        Logger.logInfo(LOG_TAG, "   --- checkRoot started");
        if (instance == null) {
            Logger.logError(LOG_TAG, "SDK instance in null");
            return false;
        }
        // Needs an instance because the checker reads its context.
        RootChecker rootChecker = new RootChecker(instance.context);
        rootChecker.setLogging(Logger.debugEnabled);
        // Only an Error thrown by the checker becomes false; an exception reaches the caller,
        // including init().
        try {
            return rootChecker.isRooted();
        } catch (Error e) {
            Logger.logErrorWithThrowable(LOG_TAG, "Caught exception while checking root", e);
            return false;
        }
    }

    /**
     * Custom HTTP headers passed in the form of a HASH MAP to the SDK.
     *
     * @return List of custom HTTP headers that will be used in requests to the server.
     */
    @Nullable
    public static synchronized Map<String, String> getCustomHttpHeaders() {
        if (instance == null) {
            Logger.logError(LOG_TAG, "SDK instance in null");
            return null;
        }
        // May be null, since init() resets it to null.
        return instance.customHttpHeaders;
    }

    /**
     * Sets up custom headers that will be added to the requests made by the SDK.
     *
     * @param customHttpHeaders The collection to specify user defined headers
     */
    public static synchronized void setCustomHttpHeaders(@Nullable Map<String, String> customHttpHeaders) {
        if (instance == null) {
            Logger.logError(LOG_TAG, "SDK instance in null");
            return;
        }
        instance.customHttpHeaders = customHttpHeaders;
    }

    /**
     * This method checks for high risk applications installed on the device.
     *
     * @return Names and packages of detected high risk applications
     */
    public static HashMap<String, String> getSpyAppsList() {
        Logger.logInfo(LOG_TAG, "   --- getSpyAppsList started");
        HashMap<String, String> appsList = new HashMap<>();
        if (instance == null) {
            Logger.logError(LOG_TAG, "SDK instance in null");
            return appsList;
        }

        PackageManager pm = instance.context.getPackageManager();

        // GET_PERMISSIONS fills requestedPermissions, which the rule below reads.
        for (PackageInfo packageInfo : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS |
                PackageManager.GET_PROVIDERS)) {

            if (packageInfo != null && packageInfo.packageName != null) {
                // Packages without requested permissions skip the permission rule but can still
                // match the black list below.
                if (packageInfo.requestedPermissions != null) {
                    // The host app is excluded from the permission rule only, not from the black
                    // list.
                    if (packageInfo.packageName.equals(instance.context.getPackageName())) {
                        continue;
                    }

                    List<String> packagePermissions = Arrays.asList(packageInfo.requestedPermissions);

                    // Both permissions must be requested; either one alone does not flag the
                    // package.
                    if (packagePermissions.contains(("android.permission.PACKAGE_USAGE_STATS")) &&
                            packagePermissions.contains(("android.permission.SYSTEM_ALERT_WINDOW"))) {
                        // White-listed and system packages are exempt from the permission rule.
                        if (!whiteAppsList.contains(packageInfo.packageName) && !isSystemPackage(packageInfo)) {
                            String applicationName = pm.getApplicationLabel(packageInfo.applicationInfo).toString();

                            // Keyed by package name, so a package matched by both rules appears
                            // once. The map is empty, never null, when nothing matches.
                            appsList.put(packageInfo.packageName, applicationName);
                            Logger.logInfo(LOG_TAG, "getSpyAppsList():package = " + packageInfo.packageName + ", applicationName = " + applicationName);
                        }
                    }
                }

                // Black-listed packages are reported regardless of permissions, white list or
                // system flag.
                if (blackAppsList.contains(packageInfo.packageName)) {
                    String applicationName = pm.getApplicationLabel(packageInfo.applicationInfo).toString();

                    appsList.put(packageInfo.packageName, applicationName);
                    Logger.logInfo(LOG_TAG, "getSpyAppsList():package = " + packageInfo.packageName + ", applicationName = " + applicationName);
                }
            }
        }

        Logger.logInfo(LOG_TAG, "   --- getSpyAppsList finished");
        return appsList;
    }

    /**
     * @param pkgInfo package to check
     * @return true if the package is a system application
     */
    private static boolean isSystemPackage(PackageInfo pkgInfo) {
        // Tests the FLAG_SYSTEM bit of the application flags.
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Get current library version
     *
     * @return Current library version
     */
    public static String getVersion() {
        return "6.0.407";
    }

    /**
     * Try to analyze the QR code data to understand its type
     * Possible QR data types are described by {@link PCQRType}.
     *
     * @param qrValue - QR code obtained from the camera
     * @return Type of QR code.
     */
    public static PCQRType analyzeQRValue(String qrValue) {
        return SdkHelper.parseQrType(qrValue);
    }

    /**
     * Public method to obtain current context provided during initialization.
     *
     * @return NULL if context was not provided or it is not initialized, or it is a valid context object
     */
    public static synchronized Context getContext() {
        if (instance == null) {
            return null;
        }
        return instance.context;
    }

    /**
     * This method sets up timeout for key handles in the background.
     * Handles can be stored in the background during SDK usage.
     * This timeout allows tuning expiration policy.
     * TIMEOUT IS SPECIFIED IN MILLISECONDS. Negative values are ignored.
     *
     * @param timeout - timeout in milliseconds
     */
    public static void setHandlesBackgroundTimeout(int timeout) {
        // Zero is accepted. A negative value is dropped and leaves the previous value in place.
        if (timeout >= 0) {
            SdkHelper.timeSyncTimeoutMs = timeout;
        }
    }

    /**
     * If PC SDK should use "asynchronous execution of callbacks", then call this
     * method, to do it in a main thread
     *
     * @param runnable - body of a code you want to execute
     */
    protected static void runCallback(@NonNull Runnable runnable) {
        // Without an instance, or with main-thread delivery off, the callback runs inline on the
        // calling thread.
        if (instance != null && instance.context != null && areCallbacksInvokedInMainThread()) {
            Handler mainHandler;

            // Posts only when the caller is off the main thread. On the main thread the callback
            // runs at once, so its order relative to the caller's code differs between the two
            // cases.
            if (instance.context.getMainLooper() != null &&
                    instance.context.getMainLooper().getThread() != null &&
                    !instance.context.getMainLooper().getThread().equals(Thread.currentThread())) {
                Logger.logDebug(LOG_TAG, "Posting callback execution to a main thread");
                mainHandler = new Handler(instance.context.getMainLooper());
                mainHandler.post(runnable);
            } else {
                runnable.run();
            }
        } else {
            runnable.run();
        }
    }

    /**
     * Clears cached files the SDK might have.
     * This method removes all .tbd files from application's cache directory.
     */
    public static synchronized void clearCaches() {
        if (instance == null) {
            Logger.logError(LOG_TAG, "SDK instance in null");
            return;
        }

        // list() gives null when the cache directory cannot be read; that case is treated as an
        // empty cache.
        String[] files = instance.context.getCacheDir().list();
        if (files == null) {
            Logger.logInfo(LOG_TAG, "No files in cache dir");
            return;
        }
        for (String f : files) {
            Logger.logInfo(LOG_TAG, "File in cache: " + f);
            // Only top-level entries ending with ".tbd" are deleted; each delete result is logged,
            // not acted on.
            if (f.endsWith(".tbd")) {
                Logger.logInfo(LOG_TAG, "Deleted: " + new File(instance.context.getCacheDir(), f)
                        .delete());
            }
        }
    }

    // LIFECYCLE START

    // Invoked when the app comes to the foreground: drops expired key handles
    // and updates the device data
    void onEnterForeground() {
        synchronized (this) {
            try {
                Logger.logInfo(LOG_TAG, "   --- resuming...");
                // The handlers can still fire after reset() until the posted observer removal
                // runs, hence this check.
                if (isFinish) {
                    Logger.logError(LOG_TAG, "SDK has been already finished, cannot resume");
                } else {
                    isInBackground = false;
                    // Both lifecycle handlers use the device clock, so the time saved on entering
                    // background and the time compared on return share a base.
                    long now = System.currentTimeMillis();
                    KeyHandleStore.removeExpired(now);

                    deviceInfo.renewSessionIfStale(now);
                }
            } catch (Exception e) {
                Logger.logErrorWithThrowable(LOG_TAG, "Failed to resume PCSDK", e);
            }
        }
    }

    /**
     * Called from onStop(); saves key handles with the current time and stops location updates.
     */
    void onEnterBackground() {
        synchronized (this) {
            try {
                Logger.logInfo(LOG_TAG, "pause...");
                if (isFinish) {
                    Logger.logError(LOG_TAG, "SDK has been already finished, cannot pause");
                } else {
                    isInBackground = true;
                    long now = System.currentTimeMillis();
                    KeyHandleStore.saveKeys(now);
                    deviceInfo.stopLocationUpdates();
                    deviceInfo.setLastUpdateTime(now);
                }
            } catch (Exception e) {
                Logger.logErrorWithThrowable(LOG_TAG, "Failed to pause PCSDK", e);
            }

        }
    }

    /**
     * False until the first ON_STOP; only the lifecycle handlers change it.
     */
    protected boolean appIsInBackground() {
        return isInBackground;
    }

    // ProcessLifecycleOwner can be used to interact with the entire application processes
    // It will have following events and will be triggered when:
    //    ON_CREATE – never sent.
    //    ON_START – when the first activity reaches the onStart() methods.
    //    ON_RESUME – when the first activity reaches the onResume() methods.
    //    ON_PAUSE – 700ms after the last activity calls the onPause() method. Allow switching between activities.
    //    ON_STOP – 700ms after the last activity calls the onStop() method. Allow switching between activities.
    //    ON_DESTROY – never sent.

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        Logger.logInfo("Lifecycle", "App in foreground");
        // ON_START fires when the first activity starts, so switching between activities does not
        // trigger it.
        onEnterForeground();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Logger.logInfo("Lifecycle", "App in background");
        // ON_STOP arrives with a delay after the last activity stops, so a quick switch between
        // activities does not count as going to background.
        onEnterBackground();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
    }

    // LIFECYCLE END

    /**
     * Set of QR code types
     * <p>
     * Operation type can be detected using {@link #analyzeQRValue(String)} method of the SDK
     */
    public enum PCQRType {
        PCUser,
        PCTransaction,
        PCRestoreRequisites,
        PCLogin,
        PCeKYC,
        /**
         * Result of analyzeQRValue() when the value matches no other type.
         */
        None                    // The QR has unknown nature or signature
    }
}
