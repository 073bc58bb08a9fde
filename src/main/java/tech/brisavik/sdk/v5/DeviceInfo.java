/*
 * Gathers device, app, SIM, Wi-Fi, sensor, memory and location readings from the Android platform
 * and turns them into one JSON object in one of two layouts, chosen by API version. deviceInfoJson
 * is the entry point. On a cache miss it calls initComponents, which looks up system managers
 * behind permission checks and then builds the nested snapshot classes. Each snapshot's
 * constructor pulls its values through DeviceInfo's getters, and each snapshot then renders its
 * own part of the JSON. The result is kept for ten minutes in a set of CachedDeviceInfo entries
 * keyed by the SIM flag, the location flag and the API version. A single LocationInfo lives as
 * long as the object and acts as a listener that keeps the best fix seen, while eventJson reports
 * the session and event UUIDs created at construction.
 */
package tech.brisavik.sdk.v5;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most fields stay null until initComponents runs. Every getter that reads a manager or the sensor
 * checks it first and falls back to "", 0 or false, so a partly initialized instance still
 * serializes.
 */
public final class DeviceInfo {
    /**
     * These six snapshot objects are replaced on each cache miss in deviceInfoJson. Until the
     * first miss they are null, so nothing may render them before deviceInfoJson has built once.
     */
    Device device;
    App app;
    SimInfo simInfo;
    WifiData wifiData;
    SensorInfo sensorInfo;
    MemoryInfo memory;
    /**
     * Created once and never replaced. The same listener instance is therefore registered on every
     * rebuild, keeps its best fix across rebuilds, and is the instance stopLocationUpdates
     * unregisters.
     */
    LocationInfo location = new LocationInfo();
    /**
     * Both IDs are random UUID strings set by the constructor. Only the session ID is renewed
     * later, through renewSessionIfStale.
     */
    String sessionId;
    String eventId;
    /**
     * Stays 0 until setLastUpdateTime is called. With 0, renewSessionIfStale starts a new session
     * whenever the time passed in is at least the sync timeout.
     */
    long lastUpdateTime;
    /**
     * Raw set of CachedDeviceInfo entries. Because of CachedDeviceInfo.equals it holds at most one
     * entry per combination of SIM flag, location flag and API version, so with two flags it grows
     * by at most four entries per API version used.
     */
    Set cachedInfos = new HashSet();
    ActivityManager activityManager;
    LocationManager locationManager;
    WindowManager windowManager;
    WifiManager wifiManager;
    /**
     * Captured once in initComponents, and only with ACCESS_WIFI_STATE. The SSID, IP and Wi-Fi MAC
     * therefore reflect the connection at the last rebuild, not at serialization time.
     */
    WifiInfo wifiInfo;
    /**
     * Set only when READ_PHONE_STATE is held. All telephony getters test it for null, so a missing
     * permission turns every SIM field into "", 0 or false.
     */
    TelephonyManager telephonyManager;
    /**
     * The default accelerometer, or null when the device has none. SensorInfo copies every reading
     * it needs from this field.
     */
    Sensor sensor;

    /**
     * API versions 6 and below use the legacy flat layout. Newer versions move most device, SIM,
     * sensor and storage fields under an "Android" object.
     */
    private static boolean isLegacyApi(int apiVersion) {
        if (apiVersion <= 6) {
            return true;
        }
        return false;
    }

    /**
     * Uses the fixed flag value 24 and the shared SDK instance's DeviceInfo, so it reads and fills
     * the same cache as any other caller. An uninitialized SDK and a failed build (deviceInfoJson
     * returning null) both give the text "{}", never null.
     */
    @NonNull
    public static String getFullDeviceInfo(int apiVersion) {
        if (!PCSDK.isInitialized()) {
            Logger.logError("DeviceInfo", "PCSDK is not initialized");
            return "{}";
        } else {
            JSONObject json = PCSDK.getInstance().deviceInfo.deviceInfoJson(24, apiVersion);
            return json == null ? "{}" : json.toString();
        }
    }

    void setLastUpdateTime(long time) {
        this.lastUpdateTime = time;
    }

    /**
     * This compares against the last time recorded by setLastUpdateTime and issues a new session
     * ID once the sync timeout has passed. The event ID is left unchanged.
     */
    void renewSessionIfStale(long time) {
        // Example with a 300000 ms timeout: a last update at 1000 and time 301000 give a
        // difference of exactly 300000, which meets the >= test, so a new session ID is issued. At
        // 300999 the difference is 299999 and the session is kept.
        if (time - this.lastUpdateTime >= SdkHelper.timeSyncTimeoutMs) {
            this.generateSessionId();
        }
    }

    /**
     * Most string getters pass their result through here. That is why a null platform value shows
     * up in the JSON as "" rather than as a missing key, while getters that skip this can still
     * produce null.
     */
    String trimOrEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Only the two IDs are created here. Managers and snapshots wait for initComponents, which
     * deviceInfoJson calls on its first cache miss, so construction does no platform lookups.
     */
    public DeviceInfo() {
        this.generateSessionId();
        this.generateEventId();
    }

    /**
     * Called by the constructor and by renewSessionIfStale. eventJson reads whatever value is
     * current, so a renewal shows up in the next event.
     */
    void generateSessionId() {
        this.sessionId = UUID.randomUUID().toString();
    }

    void generateEventId() {
        this.eventId = UUID.randomUUID().toString();
    }

    /**
     * Managers are looked up only when the SDK is initialized and, where needed, only with the
     * matching permission. A manager left null makes its getters fall back to ""/0/false.
     */
    void initComponents() {
        if (PCSDK.isInitialized()) {
            PermissionChecker checker = new PermissionChecker(PCSDK.getContext());
            // The Wi-Fi service is fetched through the application context, while the other
            // services come straight from the SDK context. The manager itself is kept even without
            // ACCESS_WIFI_STATE, but wifiInfo then stays null.
            this.wifiManager = (WifiManager) PCSDK.getContext().getApplicationContext().getSystemService("wifi");
            if (this.wifiManager != null && checker.hasPermission("android.permission.ACCESS_WIFI_STATE")) {
                this.wifiInfo = this.wifiManager.getConnectionInfo();
            }

            if (checker.hasPermission("android.permission.READ_PHONE_STATE")) {
                // Without READ_PHONE_STATE the manager is not even looked up, so telephonyManager
                // keeps its previous value. On the first run that value is null.
                this.telephonyManager = (TelephonyManager) PCSDK.getContext().getSystemService("phone");
            }

            if (checker.hasPermission("android.permission.ACCESS_FINE_LOCATION") || checker.hasPermission("android.permission.ACCESS_COARSE_LOCATION")) {
                // Either fine or coarse permission is enough to obtain the manager. Which provider
                // is then used is decided in LocationInfo.getLocationLatLong.
                this.locationManager = (LocationManager) PCSDK.getContext().getSystemService("location");
            }

            // The activity and window managers need no permission. They feed getTotalRam and the
            // screen size getters, which fall back to /proc/meminfo and to 0 respectively when the
            // manager is null.
            this.activityManager = (ActivityManager) PCSDK.getContext().getSystemService("activity");
            this.windowManager = (WindowManager) PCSDK.getContext().getSystemService("window");
            SensorManager sensorManager = (SensorManager) PCSDK.getContext().getSystemService("sensor");
            // Type 1 is the accelerometer. Without one, the sensor stays null and SensorInfo
            // reports it as unavailable.
            if (sensorManager != null && sensorManager.getDefaultSensor(1) != null) {
                this.sensor = sensorManager.getDefaultSensor(1);
            }
        }

        // The sub-objects read the managers set above, so they must be built after them.
        this.sensorInfo = new SensorInfo(this);
        this.simInfo = new SimInfo(this);
        this.wifiData = new WifiData(this);
        this.device = new Device(this);
        this.app = new App(this);
        this.memory = new MemoryInfo(this);
        // This is called with a null manager when no location permission is held; it then only
        // logs.
        this.location.getLocationLatLong(this.locationManager);
    }

    /**
     * Unregisters the long-lived LocationInfo listener. With a null locationManager, as when no
     * location permission was held at the last rebuild, this does nothing.
     */
    void stopLocationUpdates() {
        if (this.locationManager != null && this.location != null) {
            this.locationManager.removeUpdates(this.location);
        }

    }

    /**
     * Both branches return "" rather than null when no address is found, because each passes its
     * result through trimOrEmpty.
     */
    String getMacAddress() {
        // Below API 23 the address comes from WifiInfo; from API 23 on, it is read from the
        // network interfaces.
        return Build.VERSION.SDK_INT < 23 ? this.getWifiMacAddress() : this.getInterfaceMacAddress();
    }

    /**
     * Reads the address from the WifiInfo captured in initComponents. Without ACCESS_WIFI_STATE,
     * wifiInfo is null and the result is "".
     */
    String getWifiMacAddress() {
        String macAddress = null;
        if (this.wifiManager != null && this.wifiInfo != null) {
            macAddress = this.wifiInfo.getMacAddress();
        }

        return this.trimOrEmpty(macAddress);
    }

    String getInterfaceMacAddress() {
        String macAddress = null;

        try {
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();

            while(interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = (NetworkInterface)interfaces.nextElement();
                // getHardwareAddress gives null or an empty array for interfaces without a
                // link-layer address. Those are skipped before any formatting happens.
                byte[] mac = networkInterface.getHardwareAddress();
                StringBuilder buf;
                if (mac != null && mac.length != 0) {
                    buf = new StringBuilder();

                    // For a Byte argument, %X prints the unsigned value, so 0xAB prints "AB"
                    // rather than a negative number. Six bytes give "0A:1B:2C:3D:4E:5F" once the
                    // trailing colon is removed.
                    for (byte aMac : mac) {
                        buf.append(String.format("%02X:", aMac));
                    }

                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }

                    String macString = buf.toString();
                    // Only the interface named wlan0 is kept; hardware addresses of all other
                    // interfaces are computed and discarded. If none is found, the result is "".
                    if (networkInterface.getName().equals("wlan0")) {
                        macAddress = macString;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return this.trimOrEmpty(macAddress);
    }

    String getOsVersion() {
        return this.trimOrEmpty(Build.VERSION.RELEASE);
    }

    String getBuildCodename() {
        return this.trimOrEmpty(Build.VERSION.CODENAME);
    }

    String getManufacturer() {
        return this.trimOrEmpty(Build.MANUFACTURER);
    }

    String getModel() {
        return this.trimOrEmpty(Build.MODEL);
    }

    /**
     * Unlike most getters here, the name is not trimmed. Only null is replaced with "".
     */
    String getBluetoothName() {
        String name = null;

        try {
            // From API 31 the adapter name needs BLUETOOTH_CONNECT; 0 is PERMISSION_GRANTED. A
            // missing adapter or any other failure leaves the name empty.
            if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(PCSDK.getContext(), "android.permission.BLUETOOTH_CONNECT") != 0) {
                Logger.logWarning("DeviceInfo", "No permission granted to read bluetooth name");
            } else {
                // A null service or adapter makes the next call throw a NullPointerException. The
                // catch below logs it and leaves the name empty.
                BluetoothManager bluetoothManager = (BluetoothManager)PCSDK.getContext().getSystemService("bluetooth");
                name = bluetoothManager.getAdapter().getName();
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable("DeviceInfo", "Caught exception wile trying to get device name from bluetooth", e);
        }

        if (name == null) {
            name = "";
        }

        return name;
    }

    String getBootloader() {
        return this.trimOrEmpty(Build.BOOTLOADER);
    }

    String getProduct() {
        return this.trimOrEmpty(Build.PRODUCT);
    }

    String getFingerprint() {
        return this.trimOrEmpty(Build.FINGERPRINT);
    }

    String getHardware() {
        return this.trimOrEmpty(Build.HARDWARE);
    }

    String getRadioVersion() {
        return this.trimOrEmpty(Build.getRadioVersion());
    }

    String getDevice() {
        return this.trimOrEmpty(Build.DEVICE);
    }

    String getBoard() {
        return this.trimOrEmpty(Build.BOARD);
    }

    String getDisplayVersion() {
        return this.trimOrEmpty(Build.DISPLAY);
    }

    String getBrand() {
        return this.trimOrEmpty(Build.BRAND);
    }

    String getHost() {
        return this.trimOrEmpty(Build.HOST);
    }

    /**
     * Build.TIME is a millisecond epoch timestamp. It is returned as is, with no fallback.
     */
    long getBuildTime() {
        return Build.TIME;
    }

    String getBuildUser() {
        return this.trimOrEmpty(Build.USER);
    }

    String getReleaseVersion() {
        return this.trimOrEmpty(Build.VERSION.RELEASE);
    }

    int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * With a null context this returns "" instead of dividing.
     */
    String getDensityString() {
        // This is the scale factor relative to 160 dpi. For example, 480 gives "3.0" and 420 gives
        // "2.625".
        return PCSDK.getContext() == null ? "" : String.valueOf((float)PCSDK.getContext().getResources().getDisplayMetrics().densityDpi / 160.0F);
    }

    /**
     * Unlisted densities map to "other", and 420 and 560 are reported as plain numbers. With no
     * context the result is null, not "".
     */
    String getDensityBucket() {
        String densityBucket;
        if (PCSDK.getContext() == null) {
            densityBucket = null;
        } else {
            switch(PCSDK.getContext().getResources().getDisplayMetrics().densityDpi) {
                case 120:
                    densityBucket = "ldpi";
                    break;
                case 160:
                    densityBucket = "mdpi";
                    break;
                case 240:
                    densityBucket = "hdpi";
                    break;
                case 320:
                    densityBucket = "xhdpi";
                    break;
                case 420:
                    densityBucket = "420";
                    break;
                case 480:
                    densityBucket = "xxhdpi";
                    break;
                case 560:
                    densityBucket = "560";
                    break;
                case 640:
                    densityBucket = "xxxhdpi";
                    break;
                default:
                    densityBucket = "other";
            }

            // The bucket names are fixed literals, so trimming changes nothing here. It only sets
            // this value to a non-null string once a context exists.
            densityBucket = this.trimOrEmpty(densityBucket);
        }

        return densityBucket;
    }

    /**
     * Unlike getDensityString, this and getScaledDensity do not check the context. A null context
     * throws, and inside the Device constructor that aborts the whole rebuild in deviceInfoJson.
     */
    int getDensityDpi() {
        return PCSDK.getContext().getResources().getDisplayMetrics().densityDpi;
    }

    float getScaledDensity() {
        return PCSDK.getContext().getResources().getDisplayMetrics().scaledDensity;
    }

    String getSystemFeatures() {
        try {
            // Only non-null feature names are kept. Entries that describe an OpenGL ES version
            // carry no name and are dropped before sorting.
            FeatureInfo[] sysFeatures = PCSDK.getContext().getPackageManager().getSystemAvailableFeatures();
            List<String> sysFeatureList = new ArrayList<>();

            for (FeatureInfo sysAvailableFeature : sysFeatures) {
                String sysFeatureName = sysAvailableFeature.name;
                if (sysFeatureName != null) {
                    sysFeatureList.add(sysFeatureName);
                }
            }

            // Sorting makes the hash independent of the order the package manager reports features
            // in. Names are concatenated with no separator before hashing.
            Collections.sort(sysFeatureList);
            StringBuilder featuresString = new StringBuilder();

            for (String sysFeatureName : sysFeatureList) {
                Logger.logVerbose("DeviceInfo", "Adding system feature: " + sysFeatureName);
                featuresString.append(sysFeatureName);
            }

            // The joined names are hashed, and the digest bytes are Base64 encoded. Two devices
            // with the same feature set yield the same string whatever order the features were
            // listed in.
            CryptoHelper.CryptographyOperationResult featuresCryptoResult = WesternCryptoHelper.getInstance().generateHash(featuresString.toString());
            if (featuresCryptoResult.error == null) {
                return ByteConverter.byteToBase64String(featuresCryptoResult.result);
            } else {
                // A hashing error is rethrown only to reach the catch below, which logs it and
                // returns "".
                throw new IllegalArgumentException(featuresCryptoResult.error.getMessage());
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable("DeviceInfo", "Failed to get available features", e);
            return "";
        }
    }

    String getSharedLibraries() {
        try {
            // A null array from the package manager throws here and falls into the catch, so the
            // result is "".
            List<String> sys = Arrays.asList(PCSDK.getContext().getPackageManager().getSystemSharedLibraryNames());
            // Arrays.asList returns a fixed-size list backed by the array. Collections.sort can
            // still reorder it in place, because sorting only sets elements.
            Collections.sort(sys);
            StringBuilder builder = new StringBuilder();

            for (String line : sys) {
                Logger.logVerbose("DeviceInfo", "Adding shared library: " + line);
                builder.append(line);
            }

            CryptoHelper.CryptographyOperationResult sharedCryptoResult = WesternCryptoHelper.getInstance().generateHash(builder.toString());
            if (sharedCryptoResult.error == null) {
                return ByteConverter.byteToBase64String(sharedCryptoResult.result);
            } else {
                // As with system features, a hashing error is turned into an exception so that the
                // catch below logs it and returns "".
                throw new IllegalArgumentException(sharedCryptoResult.error.getMessage());
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable("DeviceInfo", "Failed to get available shared libraries", e);
            return "";
        }
    }

    /**
     * Reports the default display's height in pixels, or 0 when the window manager is null.
     * getScreenWidth reads the x coordinate of the same Point.
     */
    int getScreenHeight() {
        int height = 0;
        if (this.windowManager != null) {
            Point size = new Point();
            this.windowManager.getDefaultDisplay().getSize(size);
            height = size.y;
        }

        return height;
    }

    int getScreenWidth() {
        int width = 0;
        if (this.windowManager != null) {
            Point size = new Point();
            this.windowManager.getDefaultDisplay().getSize(size);
            width = size.x;
        }

        return width;
    }

    /**
     * versionName may itself be null for an app that declares none. trimOrEmpty turns that, and
     * the failure case, into "".
     */
    String getAppVersionName() {
        String name = "";

        try {
            name = PCSDK.getContext().getPackageManager().getPackageInfo(PCSDK.getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.logErrorWithThrowable("DeviceInfo", "Caught exception while trying to get app version", e);
        }

        return this.trimOrEmpty(name);
    }

    int getAppVersionCode() {
        int code;
        try {
            // This reads the int versionCode field of PackageInfo, looked up for this app's own
            // package with no extra flags.
            code = PCSDK.getContext().getPackageManager().getPackageInfo(PCSDK.getContext().getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // A failed lookup reports version code 0.
            code = 0;
        }

        return code;
    }

    /**
     * The context is not checked here. A null context throws inside the App constructor, and
     * deviceInfoJson then returns null without caching anything.
     */
    String getPackageName() {
        return this.trimOrEmpty(PCSDK.getContext().getPackageName());
    }

    String getAppName() {
        if (PCSDK.getContext() == null) {
            return null;
        } else {
            PackageManager packageManager = PCSDK.getContext().getPackageManager();
            if (packageManager == null) {
                return null;
            } else {
                ApplicationInfo applicationInfo = null;

                try {
                    // Looks up this app's own package, using the package name from the context's
                    // ApplicationInfo. NameNotFoundException leaves applicationInfo null, which
                    // leads to the "" branch.
                    applicationInfo = packageManager.getApplicationInfo(PCSDK.getContext().getApplicationInfo().packageName, 0);
                } catch (PackageManager.NameNotFoundException ignored) {
                }

                // Returns null when there is no context or package manager, and "" when this
                // package cannot be found.
                return this.trimOrEmpty((String)(applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : ""));
            }
        }
    }

    /**
     * Returns true when any one build-property pattern matches. The brand and device "generic"
     * checks form a single pair, because && binds tighter than ||. For example, FINGERPRINT
     * starting with "generic" is enough on its own, but BRAND "generic" with DEVICE "x" is not.
     */
    boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion") || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic") || "google_sdk".equals(Build.PRODUCT) || Build.PRODUCT.contains("vbox86p") || Build.DEVICE.contains("vbox86p") || Build.HARDWARE.contains("vbox86");
    }

    /**
     * Reads the android_id value from Settings.Secure. A null context, a null value or any
     * exception gives "".
     */
    String getAndroidId() {
        String id = null;

        try {
            if (PCSDK.getContext() != null) {
                id = Settings.Secure.getString(PCSDK.getContext().getContentResolver(), "android_id");
            }
        } catch (Exception ignored) {
        }

        return this.trimOrEmpty(id);
    }

    /**
     * Returned without trimOrEmpty, so this is Build.ID exactly as the platform provides it.
     */
    String getBuildId() {
        return Build.ID;
    }

    /**
     * Joins the WebView default user agent and the JVM's http.agent property with "__". A null
     * context skips both reads and returns "".
     */
    String getUserAgent() {
        String userAgent = null;
        if (PCSDK.getContext() != null) {
            String javaUserAgent = System.getProperty("http.agent");
            // When http.agent is unset, string concatenation appends the text "null" after the
            // "__" separator.
            userAgent = WebSettings.getDefaultUserAgent(PCSDK.getContext()) + "__" + javaUserAgent;
        }

        return this.trimOrEmpty(userAgent);
    }

    /**
     * Compares against the literal "mounted", which is the value of Environment.MEDIA_MOUNTED. A
     * read-only mount therefore reports false.
     */
    boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals("mounted");
    }

    long getTotalRam() {
        long totalRam = 0L;
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Without an activity manager this stays 0, and the meminfo read below is used instead.
        if (this.activityManager != null) {
            this.activityManager.getMemoryInfo(memoryInfo);
            // When the activity manager is present, totalMem is the platform's total RAM in bytes.
            totalRam = memoryInfo.totalMem;
        }

        if (totalRam == 0L) {
            try {
                // digits of the first line of /proc/meminfo
                RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
                // Every non-digit is stripped from the first line, so "MemTotal:  3809036 kB"
                // becomes 3809036. The number is parsed as an int and widened to long. Only
                // IOException is caught, so a parse failure propagates to the caller.
                totalRam = Integer.parseInt(reader.readLine().replaceAll("\\D+", ""));
                reader.close();
            } catch (IOException ignored) {
            }
        }

        return totalRam;
    }

    /**
     * Example: 4096-byte blocks times 15000000 blocks gives 61440000000 bytes. Both factors are
     * longs, so the product is computed in 64 bits.
     */
    long getInternalStorageSize() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // The size is in bytes, as block size times block count.
        return statFs.getBlockSizeLong() * statFs.getBlockCountLong();
    }

    long getExternalStorageSize() {
        // Without mounted external storage the size is 0, and no StatFs is created.
        if (this.isExternalStorageMounted()) {
            File sdcard = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(sdcard.getPath());
            return statFs.getBlockSizeLong() * statFs.getBlockCountLong();
        } else {
            return 0L;
        }
    }

    /**
     * This and the telephony getters that follow return "", 0 or false whenever READ_PHONE_STATE
     * was missing at the last initComponents, because telephonyManager is then null.
     */
    String getNetworkCountryIso() {
        String networkCountryIso = null;
        if (this.telephonyManager != null) {
            networkCountryIso = this.telephonyManager.getNetworkCountryIso();
        }

        return this.trimOrEmpty(networkCountryIso);
    }

    String getSimCountryIso() {
        String simCountryIso = null;
        if (this.telephonyManager != null) {
            simCountryIso = this.telephonyManager.getSimCountryIso();
        }

        return this.trimOrEmpty(simCountryIso);
    }

    /**
     * This is 0 below API 23. From API 30, getActiveModemCount is used in place of getPhoneCount.
     */
    int getSimCount() {
        int simCount = 0;
        if (this.telephonyManager != null && Build.VERSION.SDK_INT >= 23) {
            if (Build.VERSION.SDK_INT >= 30) {
                simCount = this.telephonyManager.getActiveModemCount();
            } else {
                simCount = this.telephonyManager.getPhoneCount();
            }
        }

        return simCount;
    }

    /**
     * A missing telephony manager reports "not roaming", not an unknown state. SimInfo then
     * serializes it as 0.
     */
    boolean isRoaming() {
        return this.telephonyManager != null && this.telephonyManager.isNetworkRoaming();
    }

    String getMmsUserAgent() {
        String mmsUa = null;
        if (this.telephonyManager != null) {
            mmsUa = this.telephonyManager.getMmsUserAgent();
        }

        return this.trimOrEmpty(mmsUa);
    }

    String getMmsUrl() {
        String mmsUaProfUrl = null;
        if (this.telephonyManager != null) {
            mmsUaProfUrl = this.telephonyManager.getMmsUAProfUrl();
        }

        return this.trimOrEmpty(mmsUaProfUrl);
    }

    String getNetworkOperatorName() {
        String networkOperatorName = null;
        if (this.telephonyManager != null) {
            networkOperatorName = this.telephonyManager.getNetworkOperatorName();
        }

        return this.trimOrEmpty(networkOperatorName);
    }

    String getSimOperatorName() {
        String simOperatorName = null;
        if (this.telephonyManager != null) {
            simOperatorName = this.telephonyManager.getSimOperatorName();
        }

        return this.trimOrEmpty(simOperatorName);
    }

    /**
     * 1 and 2 are TelephonyManager's GSM and CDMA types, and every other type reports "Unknown".
     * Without a telephony manager the result is "".
     */
    String getPhoneType() {
        String phoneType = null;
        if (this.telephonyManager != null) {
            switch(this.telephonyManager.getPhoneType()) {
                case 1:
                    phoneType = "GSM";
                    break;
                case 2:
                    phoneType = "CDMA";
                    break;
                default:
                    phoneType = "Unknown";
            }
        }

        return this.trimOrEmpty(phoneType);
    }

    /**
     * The raw map holds String keys and values taken from /proc/cpuinfo. If reading fails
     * part-way, the entries gathered so far are returned after the error is logged.
     */
    HashMap getCpuInfo() {
        HashMap map = new HashMap();

        try {
            FileReader fstream = new FileReader("/proc/cpuinfo");
            BufferedReader in = new BufferedReader(fstream, 8192);

            String line;
            while ((line = in.readLine()) != null) {
                // The line is split on a colon followed by whitespace. "processor\t: 0" becomes
                // key "processor" and value "0". A line with nothing after its colon is skipped.
                // Repeated keys, such as one block per core, keep the last value.
                String[] vals = line.split(":\\s+");
                if (vals.length > 1) {
                    map.put(vals[0].trim(), vals[1]);
                }
            }

            in.close();
            return map;
        } catch (Exception e) {
            Logger.logErrorWithThrowable("DeviceInfo", "Cannot get CPU info", e);
            return map;
        }
    }

    String getLocalIp() {
        String ip = null;
        if (this.wifiManager != null && this.wifiInfo != null) {
            ip = this.ipToString(this.wifiInfo.getIpAddress());
        }

        return this.trimOrEmpty(ip);
    }

    String getSsid() {
        String ssid = null;
        if (this.wifiManager != null && this.wifiInfo != null) {
            ssid = this.wifiInfo.getSSID();
        }

        // WifiInfo wraps UTF-8 SSIDs in double quotes, so "\"Home\"" becomes "Home".
        return this.trimOrEmpty(ssid).replaceAll("\"", "");
    }

    String ipToString(int ipAddress) {
        return (ipAddress & 255) + "." + (ipAddress >> 8 & 255) + "." + (ipAddress >> 16 & 255) + "." + (ipAddress >> 24 & 255);
    }

    /**
     * This is the default zone's ID, such as "Europe/Oslo", not an offset. It follows the JVM
     * default time zone at the moment of the rebuild.
     */
    String getTimeZoneId() {
        return this.trimOrEmpty(TimeZone.getDefault().getID());
    }

    /**
     * Only the language part of the configuration locale is used, so "en_US" is reported as "en".
     */
    String getLocale() {
        String language = null;
        if (PCSDK.getContext() != null) {
            language = PCSDK.getContext().getResources().getConfiguration().locale.getLanguage();
        }

        return this.trimOrEmpty(language);
    }

    /**
     * Resolves the handler for a bare http VIEW intent and reports that handler's package name.
     * When nothing resolves, the result is "".
     */
    String getDefaultBrowser() {
        String defaultBrowserName = null;
        if (PCSDK.getContext() != null) {
            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://"));
            // 65536 is PackageManager.MATCH_DEFAULT_ONLY, so only activities that accept the
            // default category are considered.
            ResolveInfo resolveInfo = PCSDK.getContext().getPackageManager().resolveActivity(browserIntent, 65536);
            if (resolveInfo != null) {
                defaultBrowserName = resolveInfo.activityInfo.packageName;
            }
        }

        return this.trimOrEmpty(defaultBrowserName);
    }

    String getDefaultSms() {
        String defaultSmsAppName = null;
        if (PCSDK.getContext() != null) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(PCSDK.getContext());
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", "content");
            // When a default SMS app is known, the SEND intent is restricted to it. Otherwise any
            // text/plain handler may resolve.
            if (defaultSmsPackageName != null) {
                intent.setPackage(defaultSmsPackageName);
            }

            // The same MATCH_DEFAULT_ONLY flag as in getDefaultBrowser is used. The reported value
            // is the package of whichever activity resolves, which may differ from
            // defaultSmsPackageName when no default is known.
            ResolveInfo resolveInfo = PCSDK.getContext().getPackageManager().resolveActivity(intent, 65536);
            if (resolveInfo != null) {
                defaultSmsAppName = resolveInfo.activityInfo.packageName;
            }
        }

        return this.trimOrEmpty(defaultSmsAppName);
    }

    JSONArray getCertificates() {
        JSONArray array = new JSONArray();

        try {
            KeyStore ks = KeyStore.getInstance("AndroidCAStore");
            if (ks != null) {
                // AndroidCAStore is opened with no stream and no password. Aliases then cover both
                // system and user-installed CAs, and the loop below filters them.
                ks.load(null, null);

                for(Enumeration aliases = ks.aliases(); aliases.hasMoreElements(); ) {
                    String alias = (String)aliases.nextElement();
                    X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
                    // AndroidCAStore aliases of user-installed certificates contain "user", so
                    // system CAs are skipped. If any step throws, the certificates gathered so far
                    // are still returned.
                    if (alias.contains("user")) {
                        JSONObject jsonObject = new JSONObject();
                        // Both values are the distinguished-name strings of the certificate. Only
                        // these two fields are kept for each user certificate.
                        jsonObject.put("issuerDn", cert.getIssuerDN().getName());
                        jsonObject.put("subjectDn", cert.getSubjectDN().getName());
                        array.put(jsonObject);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable("DeviceInfo", "Cannot get installed certificates", e);
        }

        return array;
    }

    /**
     * Delegates the check to RootChecker. With no context the device is reported as not rooted
     * rather than unknown.
     */
    boolean isRooted() {
        boolean rooted = false;
        if (PCSDK.getContext() != null) {
            rooted = new RootChecker(PCSDK.getContext()).isRooted();
        }

        return rooted;
    }

    /**
     * The sensor getters below read the accelerometer chosen in initComponents. They return "" or
     * 0 when none exists, and SensorInfo copies all of them at once.
     */
    String getSensorName() {
        String name = null;
        if (this.sensor != null) {
            name = this.sensor.getName();
        }

        return this.trimOrEmpty(name);
    }

    String getSensorVendor() {
        String vendor = null;
        if (this.sensor != null) {
            vendor = this.sensor.getVendor();
        }

        return this.trimOrEmpty(vendor);
    }

    int getSensorVersion() {
        int version = 0;
        if (this.sensor != null) {
            version = this.sensor.getVersion();
        }

        return version;
    }

    float getSensorResolution() {
        float resolution = 0.0F;
        if (this.sensor != null) {
            resolution = this.sensor.getResolution();
        }

        return resolution;
    }

    float getSensorMinDelay() {
        float minDelay = 0.0F;
        if (this.sensor != null) {
            // getMinDelay is an int in microseconds. It is widened to float only to match
            // SensorInfo's field type.
            minDelay = (float)this.sensor.getMinDelay();
        }

        return minDelay;
    }

    int getSensorType() {
        int type = 0;
        if (this.sensor != null) {
            type = this.sensor.getType();
        }

        return type;
    }

    float getSensorMaxRange() {
        float maxRange = 0.0F;
        if (this.sensor != null) {
            maxRange = this.sensor.getMaximumRange();
        }

        return maxRange;
    }

    boolean hasSensor() {
        return this.sensor != null;
    }

    /**
     * Returns a live cached JSON when an entry matches. Otherwise it rebuilds everything and
     * replaces the entry for this flag and version combination. Example: apiVersion 6 gives the
     * flat layout with device.toJson, a top-level sim and sensor, and full memory. apiVersion 7
     * gives osName, basic device and RAM memory at the top, plus an "Android" object holding the
     * full device, sim, sensor and external storage.
     */
    public JSONObject deviceInfoJson(int flags, int apiVersion) {
        try {
            // Expired entries are not removed while scanning. They just stop matching, and a later
            // rebuild with the same key replaces them.
            Iterator iterator = this.cachedInfos.iterator();

            while(iterator.hasNext()) {
                CachedDeviceInfo cachedInfo = (CachedDeviceInfo)iterator.next();
                if (cachedInfo.matches(flags, apiVersion)) {
                    Logger.logDebug("DeviceInfo", "Device info returned from cache for flags " + flags + " and API version " + apiVersion);
                    // The stored JSONObject itself is returned, not a copy, so a caller that edits
                    // it also edits the cached entry for up to ten minutes.
                    return cachedInfo.getJson();
                }
            }

            // This runs only on a cache miss. It re-reads every manager and sub-object and
            // registers for location updates again.
            this.initComponents();
            JSONObject object = new JSONObject();
            if (!isLegacyApi(apiVersion)) {
                object.put("osName", "Android");
            }

            // With Android's org.json, put with a null value leaves the key out. If a snapshot's
            // toJson fails and returns null, that section is simply missing from the output.
            object.put("device", isLegacyApi(apiVersion) ? this.device.toJson(apiVersion) : this.device.toBasicJson());
            object.put("app", this.app.toJson());
            // In the legacy layout, SIM data sits at the top level. In the newer layout it goes
            // under "Android" further down. Either way it is included only when the SIM flag is
            // set.
            if (isLegacyApi(apiVersion) && KeyFlags.hasSIMInfoCollection(flags)) {
                object.put("sim", this.simInfo.toJson(apiVersion));
            }

            // Wi-Fi data sits at the top level in both layouts. Only its MAC field depends on the
            // layout.
            object.put("wifi", this.wifiData.toJson(apiVersion));
            if (isLegacyApi(apiVersion)) {
                // A device without an accelerometer gets an empty object, not a missing key, in
                // either layout.
                object.put("sensor", this.sensorInfo.available ? this.sensorInfo.toJson() : new JSONObject());
            }

            object.put("memory", isLegacyApi(apiVersion) ? this.memory.toFullJson() : this.memory.toRamJson());
            // Location is added only when the location flag is set. It holds whatever the listener
            // has stored so far.
            if (KeyFlags.hasLocationCollection(flags)) {
                object.put("location", this.location.toJSON());
            }

            if (!isLegacyApi(apiVersion)) {
                JSONObject androidJson = new JSONObject();
                androidJson.put("device", this.device.toFullJson());
                if (KeyFlags.hasSIMInfoCollection(flags)) {
                    androidJson.put("sim", this.simInfo.toJson(apiVersion));
                }

                androidJson.put("sensor", this.sensorInfo.available ? this.sensorInfo.toJson() : new JSONObject());
                androidJson.put("memory", this.memory.toExternalStorageJson());
                object.put("Android", androidJson);
            }

            Logger.logDebug("DeviceInfo", "device info updated: " + object);
            // The entry's creation time is taken now, after the build. The ten-minute window
            // therefore counts from when the JSON was finished.
            CachedDeviceInfo cachedInfo = new CachedDeviceInfo(object, flags, apiVersion);
            // The set keys entries only on the SIM flag, the location flag and the API version.
            // Because HashSet.add keeps an existing equal element, the old entry must be removed
            // first, or a stale JSON would outlive this fresh one.
            this.cachedInfos.remove(cachedInfo);
            this.cachedInfos.add(cachedInfo);
            Logger.logDebug("DeviceInfo", "Device info built from scratch for flags " + flags + " and API version " + apiVersion);
            return object;
        } catch (Exception e) {
            // Any exception while building yields null and nothing is cached, so the next call
            // builds again from scratch.
            return null;
        }
    }

    /**
     * Not cached and rebuilt on every call. The event ID stays the same for the life of this
     * instance, because generateEventId is called only from the constructor.
     */
    public JSONObject eventJson(int apiVersion) {
        JSONObject object;
        try {
            object = new JSONObject();
            // API version 3 uses snake_case key names; every other version uses camelCase.
            object.put(apiVersion == 3 ? "device_event_id" : "eventID", this.eventId);
            // This is the wall-clock time in milliseconds, taken at each call rather than cached.
            object.put("device_time", System.currentTimeMillis());
            object.put(apiVersion == 3 ? "session_id" : "sessionID", this.sessionId);
            Logger.logDebug("DeviceInfo", "   event: " + object);
        } catch (Exception e) {
            // A JSON failure returns null rather than a partial object.
            object = null;
        }

        return object;
    }

    /**
     * A snapshot of one built JSON, tagged with the flags and API version it was built for and
     * with its creation time.
     */
    static class CachedDeviceInfo {
        private final JSONObject json;
        /**
         * Taken from the SDK's real-time clock and compared against the same clock in matches.
         * Both values must come from one time source for the expiry to hold.
         */
        private final long createdAt;
        private final boolean includesSim;
        private final boolean includesLocation;
        private final int apiVersion;

        /**
         * Only the SIM and location bits of keyFlags are kept. The original flag value cannot be
         * recovered from an entry.
         */
        CachedDeviceInfo(JSONObject json, int keyFlags, int apiVersion) {
            this.json = json;
            this.includesSim = KeyFlags.hasSIMInfoCollection(keyFlags);
            this.includesLocation = KeyFlags.hasLocationCollection(keyFlags);
            this.apiVersion = apiVersion;
            this.createdAt = PCSDK.getInstance().getRealTime();
        }

        /**
         * Only the SIM and location bits of the flags take part in matching. Two flag values that
         * differ in other bits share a cached entry.
         */
        boolean matches(int keyFlags, int apiVersion) {
            // cached entries expire after ten minutes
            if (this.createdAt + 600000L < PCSDK.getInstance().getRealTime()) {
                // Example: an entry created at 1000000 still matches at 1600000 and stops matching
                // once the real time exceeds 1600000.
                return false;
            } else if (this.apiVersion != apiVersion) {
                return false;
            } else if (KeyFlags.hasSIMInfoCollection(keyFlags) != this.includesSim) {
                return false;
            } else {
                return KeyFlags.hasLocationCollection(keyFlags) == this.includesLocation;
            }
        }

        public JSONObject getJson() {
            return this.json;
        }

        /**
         * Equality ignores the JSON and the creation time. One slot therefore exists per
         * SIM/location/API combination, which is what lets the remove-then-add in deviceInfoJson
         * replace an entry.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                CachedDeviceInfo that = (CachedDeviceInfo)o;
                return this.includesSim == that.includesSim && this.includesLocation == that.includesLocation && this.apiVersion == that.apiVersion;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares. This keeps HashSet.remove able to
            // find the older entry for a key.
            return Objects.hash(new Object[]{this.includesSim, this.includesLocation, this.apiVersion});
        }
    }

    /**
     * Copies the accelerometer readings when constructed. Later serializations show the values
     * from the last rebuild, not live readings.
     */
    static class SensorInfo {
        /**
         * deviceInfoJson checks this flag to choose between toJson and an empty object. toJson
         * itself renders the stored values either way.
         */
        boolean available;
        String name;
        String vendor;
        int version;
        int type;
        float resolution;
        float minDelay;
        float maxRange;

        SensorInfo(DeviceInfo d) {
            this.available = d.hasSensor();
            this.name = d.getSensorName();
            this.vendor = d.getSensorVendor();
            this.version = d.getSensorVersion();
            this.type = d.getSensorType();
            this.resolution = d.getSensorResolution();
            this.minDelay = d.getSensorMinDelay();
            this.maxRange = d.getSensorMaxRange();
        }

        JSONObject toJson() {
            JSONObject object;
            try {
                object = new JSONObject();
                object.put("name", this.name);
                object.put("vendor", this.vendor);
                object.put("version", this.version);
                object.put("type", this.type);
                // Floats are widened so that JSONObject.put(double) is used.
                object.put("maxRange", (double)this.maxRange);
                object.put("minDelay", (double)this.minDelay);
                object.put("resolution", (double)this.resolution);
            } catch (Exception e) {
                Logger.logErrorWithThrowable("DeviceInfo", "Caught exception while creating JSON for object of class Sensor", e);
                object = null;
            }

            return object;
        }
    }

    /**
     * A snapshot of Wi-Fi and user-agent values taken at rebuild time. The MAC address is always
     * read, even for the newer layout, where toJson leaves it out.
     */
    static class WifiData {
        String localIp;
        String ssid;
        String userAgent;
        String macAddress;

        WifiData(DeviceInfo d) {
            this.localIp = d.getLocalIp();
            this.ssid = d.getSsid();
            this.userAgent = d.getUserAgent();
            this.macAddress = d.getMacAddress();
        }

        JSONObject toJson(int apiVersion) {
            JSONObject object;
            try {
                object = new JSONObject();
                // The MAC address is included only in the legacy layout.
                if (DeviceInfo.isLegacyApi(apiVersion)) {
                    object.put("macAddress", this.macAddress);
                }

                object.put("localIp", this.localIp);
                object.put("SSID", this.ssid);
                object.put("userAgent", this.userAgent);
            } catch (Exception e) {
                Logger.logErrorWithThrowable("DeviceInfo", "Caught exception while composing JSON for object of class Wifi", e);
                object = null;
            }

            return object;
        }
    }

    /**
     * Telephony values copied at rebuild time. All of them are "", 0 or false when the telephony
     * manager was unavailable.
     */
    static class SimInfo {
        String phoneType;
        String networkOperatorName;
        String simOperatorName;
        String networkCountryIso;
        String simCountryIso;
        int simCount;
        boolean roaming;
        String mmsAgent;
        String mmsUrl;

        SimInfo(DeviceInfo d) {
            this.phoneType = d.getPhoneType();
            this.networkOperatorName = d.getNetworkOperatorName();
            this.simOperatorName = d.getSimOperatorName();
            this.roaming = d.isRoaming();
            this.networkCountryIso = d.getNetworkCountryIso();
            this.simCountryIso = d.getSimCountryIso();
            this.simCount = d.getSimCount();
            this.mmsAgent = d.getMmsUserAgent();
            this.mmsUrl = d.getMmsUrl();
        }

        JSONObject toJson(int apiVersion) {
            JSONObject object;
            try {
                object = new JSONObject();
                if (DeviceInfo.isLegacyApi(apiVersion)) {
                    // The legacy layout expects these identifier keys to be present, so they are
                    // always sent as empty strings.
                    object.put("IMSI", "");
                }

                object.put("phoneType", this.phoneType);
                object.put("networkOperatorName", this.networkOperatorName);
                object.put("simOperatorName", this.simOperatorName);
                object.put("simCountryIso", this.simCountryIso);
                object.put("networkCountryIso", this.networkCountryIso);
                object.put("simCount", this.simCount);
                if (DeviceInfo.isLegacyApi(apiVersion)) {
                    object.put("simSerial", "");
                }

                // Roaming is sent as 1/0 rather than a JSON boolean.
                object.put("roaming", this.roaming ? 1 : 0);
                object.put("mmsAgent", this.mmsAgent);
                object.put("mmsUrl", this.mmsUrl);
                if (DeviceInfo.isLegacyApi(apiVersion)) {
                    object.put("imei", "");
                }
            } catch (Exception e) {
                Logger.logErrorWithThrowable("DeviceInfo", "Cannot convert SIM info to JSON", e);
                object = null;
            }

            return object;
        }
    }

    static class MemoryInfo {
        long totalRam;
        boolean hasExternalSdCard;
        long totalInternalSize;
        long totalExternalSize;

        /**
         * The external-storage flag and size both depend on the same mounted check. An unmounted
         * card gives 0 for the flag and 0 for the size.
         */
        MemoryInfo(DeviceInfo d) {
            this.hasExternalSdCard = d.isExternalStorageMounted();
            this.totalRam = d.getTotalRam();
            this.totalInternalSize = d.getInternalStorageSize();
            this.totalExternalSize = d.getExternalStorageSize();
        }

        /**
         * The three views serve different layouts. toRamJson and toExternalStorageJson are used
         * together by the newer layout, and toFullJson by the legacy one. Sizes are sent as
         * decimal strings.
         */
        JSONObject toRamJson() {
            JSONObject object;
            try {
                object = new JSONObject();
                object.put("totalRAM", String.valueOf(this.totalRam));
                object.put("totalInternalMemorySize", String.valueOf(this.totalInternalSize));
            } catch (Exception e) {
                Logger.logErrorWithThrowable("DeviceInfo", "Caught exception while creating JSON for object of class Memory", e);
                object = null;
            }

            return object;
        }

        JSONObject toExternalStorageJson() {
            JSONObject object;
            try {
                object = new JSONObject();
                // The flag is sent as 1 or 0, the same way as the other booleans in this class.
                object.put("hasExternalSDCard", this.hasExternalSdCard ? 1 : 0);
                object.put("totalExternalMemorySize", String.valueOf(this.totalExternalSize));
            } catch (Exception e) {
                Logger.logErrorWithThrowable("DeviceInfo", "Caught exception while creating JSON for object of class Memory", e);
                object = null;
            }

            return object;
        }

        JSONObject toFullJson() {
            JSONObject object;
            try {
                object = new JSONObject();
                object.put("hasExternalSDCard", this.hasExternalSdCard ? 1 : 0);
                object.put("totalRAM", String.valueOf(this.totalRam));
                object.put("totalInternalMemorySize", String.valueOf(this.totalInternalSize));
                object.put("totalExternalMemorySize", String.valueOf(this.totalExternalSize));
            } catch (Exception e) {
                Logger.logErrorWithThrowable("DeviceInfo", "Caught exception while creating JSON for object of class Memory", e);
                object = null;
            }

            return object;
        }
    }

    /**
     * Holds the best fix seen so far and doubles as the listener for updates. The fields start at
     * 0 until a fix is accepted.
     */
    static class LocationInfo implements LocationListener {
        /**
         * Two minutes in milliseconds. It is compared with differences of Location.getTime, which
         * are also in milliseconds.
         */
        static final int TWO_MINUTES = 120000;
        double latitude = 0.0D;
        double longitude = 0.0D;
        double accuracy = 0.0D;
        /**
         * The reference for isBetterLocation, both in the immediate read and in the update
         * callbacks. Null until the first accepted fix.
         */
        Location lastUpdatedLocation = null;

        LocationInfo() {
        }

        /**
         * Reads a last known fix right away, then subscribes for updates. The stored fields change
         * only when the fix beats lastUpdatedLocation, and a null manager just logs.
         */
        void getLocationLatLong(LocationManager locationManager) {
            if (locationManager == null) {
                Logger.logError("DeviceInfo", "Location manager is null, most likely that neither COARSE nor FINE location permitted");
            } else {
                // Holds accuracy, latitude and longitude in that order. Entries stay 0.0 unless a
                // better fix is found, which the zero test at the end treats as "keep the old
                // value".
                Double[] res = new Double[]{0.0D, 0.0D, 0.0D};

                try {
                    // getProviders(true) lists only enabled providers. With none enabled the loop
                    // does nothing and "passive" is chosen.
                    List<String> providers = locationManager.getProviders(true);
                    Logger.logDebug("DeviceInfo", "Found location providers: " + providers);
                    String bestProvider = null;

                    // Among enabled providers, "gps" always wins and "network" is kept only as a
                    // fallback. Anything else leaves "passive" as the choice.
                    for (String provider : providers) {
                        if (provider.equals("gps")) {
                            bestProvider = provider;
                            break;
                        }

                        if (bestProvider == null && provider.equals("network")) {
                            bestProvider = provider;
                        }
                    }

                    if (bestProvider == null) {
                        bestProvider = "passive";
                    }

                    Logger.logDebug("DeviceInfo", "Best provider defined: " + bestProvider);
                    // Returns the provider's cached fix without waiting for a new one. This may be
                    // null, or old enough for isBetterLocation to reject it.
                    Location location = locationManager.getLastKnownLocation(bestProvider);
                    // This falls back one step only (gps to network, network to passive), so a
                    // null from the fallback still ends with no fix.
                    if (location == null) {
                        Logger.logDebug("DeviceInfo", "Immediate location from " + bestProvider + " is null");
                        if (bestProvider.equals("gps")) {
                            bestProvider = "network";
                        } else if (bestProvider.equals("network")) {
                            bestProvider = "passive";
                        }

                        location = locationManager.getLastKnownLocation(bestProvider);
                    }

                    // A null fix never passes isBetterLocation, so location is dereferenced below
                    // only when it is non-null.
                    if (this.isBetterLocation(location, this.lastUpdatedLocation)) {
                        this.lastUpdatedLocation = location;
                        res[0] = (double)location.getAccuracy();
                        res[1] = location.getLatitude();
                        res[2] = location.getLongitude();
                        Logger.logDebug("DeviceInfo", "Last known location from " + bestProvider + " is saved: " + res[0] + ";" + res[1] + ";" + res[2]);
                    } else {
                        Logger.logDebug("DeviceInfo", "Last known location from " + bestProvider + " is worse than existing");
                    }

                    Logger.logDebug("DeviceInfo", bestProvider + " will be used to receive location updates");
                    // Updates arrive on the main looper at most every 300000 ms (five minutes) and
                    // after 100 m of movement. The same listener instance is passed every time,
                    // and stopLocationUpdates removes it.
                    locationManager.requestLocationUpdates(bestProvider, 300000L, 100.0F, this, Looper.getMainLooper());
                } catch (Exception e) {
                    Logger.logErrorWithThrowable("DeviceInfo", "Cannot get location data", e);
                }

                // A zero reading counts as "no fix" and keeps the previous value. A genuine 0.0
                // latitude or longitude is treated the same way.
                this.accuracy = res[0] != 0.0D ? res[0] : this.accuracy;
                this.latitude = res[1] != 0.0D ? res[1] : this.latitude;
                this.longitude = res[2] != 0.0D ? res[2] : this.longitude;
            }
        }

        /**
         * A fix more than two minutes newer always wins, and one more than two minutes older
         * always loses. Within that window, better accuracy wins. A newer fix wins if it is no
         * less accurate, or if it is less accurate by at most 200 and comes from the same
         * provider. With no current best, any non-null fix wins.
         */
        boolean isBetterLocation(Location location, Location currentBestLocation) {
            if (currentBestLocation != null && location != null) {
                // Example: a new fix 90 s newer, with accuracy 30 against the current 10, gives a
                // delta of 20. It is accepted when it comes from the same provider and rejected
                // when it comes from a different one.
                long timeDelta = location.getTime() - currentBestLocation.getTime();
                boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
                boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
                boolean isNewer = timeDelta > 0L;
                if (isSignificantlyNewer) {
                    return true;
                } else if (isSignificantlyOlder) {
                    return false;
                } else {
                    // Accuracy is a radius, so a positive delta means the new fix is less
                    // accurate. The cast truncates, so a difference of 0.9 counts as equal.
                    int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                    boolean isFromSameProvider = this.isSameProvider(location.getProvider(), currentBestLocation.getProvider());
                    if (isMoreAccurate) {
                        return true;
                    } else if (isNewer && !isLessAccurate) {
                        return true;
                    } else {
                        return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
                    }
                }
            } else {
                return location != null;
            }
        }

        /**
         * Compares provider names in a null-safe way. Two null providers count as the same.
         */
        boolean isSameProvider(String provider1, String provider2) {
            return provider1 == null ? provider2 == null : provider1.equals(provider2);
        }

        /**
         * Called on the main looper, as set up in requestLocationUpdates. Unlike
         * getLocationLatLong, this stores values directly, so an accepted fix at 0.0 latitude does
         * overwrite the field.
         */
        public void onLocationChanged(@NonNull Location location) {
            if (this.isBetterLocation(location, this.lastUpdatedLocation)) {
                this.lastUpdatedLocation = location;
                this.accuracy = location.getAccuracy();
                this.latitude = location.getLatitude();
                this.longitude = location.getLongitude();
                Logger.logDebug("DeviceInfo", "Location from " + location.getProvider() + " updated: " + this.accuracy + ";" + this.latitude + ";" + this.longitude);
            } else {
                Logger.logDebug("DeviceInfo", "Location from " + location.getProvider() + " is not better than existing one");
            }

        }

        /**
         * Status changes are ignored. Provider changes are only logged, and the choice of provider
         * is made again only on the next rebuild.
         */
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        public void onProviderEnabled(@NonNull String s) {
            Logger.logDebug("DeviceInfo", s + " is now available for location updates");
        }

        public void onProviderDisabled(@NonNull String s) {
            Logger.logDebug("DeviceInfo", s + " is now not available for location updates");
        }

        /**
         * Values are sent as strings with a fixed number of decimals, so an accuracy of 12.3456
         * becomes "12.35". A listener that has never accepted a fix sends "0.00", "0.0000000" and
         * "0.0000000".
         */
        @SuppressLint({"DefaultLocale"})
        JSONObject toJSON() {
            JSONObject object;
            try {
                object = new JSONObject();
                // String.format uses Locale.US, so the decimal separator is always a dot, giving
                // text like "55.7558000".
                object.put("accuracy", String.format(Locale.US, "%.2f", this.accuracy));
                object.put("latitude", String.format(Locale.US, "%.7f", this.latitude));
                object.put("longitude", String.format(Locale.US, "%.7f", this.longitude));
            } catch (Exception e) {
                Logger.logErrorWithThrowable("DeviceInfo", "Cannot convert location to JSON", e);
                object = null;
            }

            return object;
        }
    }

    /**
     * A snapshot of this app's own package details, taken at rebuild time.
     */
    protected static class App {
        String versionName;
        String packageName;
        String appName;
        /**
         * Boxed as Integer but never null, because getAppVersionCode always returns an int, 0 on
         * failure.
         */
        Integer versionCode;

        App(DeviceInfo d) {
            this.versionName = d.getAppVersionName();
            this.versionCode = d.getAppVersionCode();
            this.packageName = d.getPackageName();
            // getAppName can return null. With Android's org.json, toJson then leaves out the
            // appName key.
            this.appName = d.getAppName();
        }

        JSONObject toJson() {
            JSONObject object;
            try {
                object = new JSONObject();
                object.put("appVersionName", this.versionName);
                object.put("appVersionCode", this.versionCode);
                object.put("packageName", this.packageName);
                object.put("appName", this.appName);
            } catch (Exception e) {
                Logger.logErrorWithThrowable("DeviceInfo", "Cannot convert app data to JSON", e);
                object = null;
            }

            return object;
        }
    }

    /**
     * Holds every build, display and environment value used by both device layouts. toBasicJson,
     * toFullJson and toJson each choose a subset and their own key names.
     */
    protected static class Device {
        String releaseVersion;
        String buildCodename;
        String manufacturer;
        String model;
        String bluetoothName;
        String product;
        String fingerprint;
        String hardware;
        String radioVersion;
        String device;
        String deviceId;
        String board;
        String displayVersion;
        String brand;
        String host;
        long buildTime;
        String buildUser;
        /**
         * Copied from getBuildId without trimOrEmpty, so this can be null if Build.ID is null.
         */
        String buildId;
        String osVersion;
        int sdkVersion;
        String bootloader;
        String densityString;
        String densityBucket;
        int densityDpi;
        float scaledDensity;
        String systemFeatures;
        String sharedLibraries;
        int screenHeight;
        int screenWidth;
        boolean simulator;
        String timeZone;
        String locale;
        String defaultBrowser;
        String defaultSms;
        /**
         * The flattened /proc/cpuinfo pairs built at the end of the constructor.
         */
        String cpuInfo;
        boolean rooted;
        JSONArray certificates;

        /**
         * Runs every device query in one go, including the feature and library hashes, reading
         * /proc/cpuinfo, the CA store scan and the root check. An exception from any getter aborts
         * the rebuild in deviceInfoJson.
         */
        Device(DeviceInfo d) {
            this.releaseVersion = d.getOsVersion();
            this.buildCodename = d.getBuildCodename();
            this.manufacturer = d.getManufacturer();
            this.model = d.getModel();
            this.bluetoothName = d.getBluetoothName();
            this.product = d.getProduct();
            this.fingerprint = d.getFingerprint();
            this.hardware = d.getHardware();
            this.radioVersion = d.getRadioVersion();
            this.device = d.getDevice();
            this.deviceId = d.getAndroidId();
            this.buildId = d.getBuildId();
            this.board = d.getBoard();
            this.displayVersion = d.getDisplayVersion();
            this.brand = d.getBrand();
            this.host = d.getHost();
            this.buildTime = d.getBuildTime();
            this.buildUser = d.getBuildUser();
            this.osVersion = d.getReleaseVersion();
            this.sdkVersion = d.getSdkVersion();
            this.densityString = d.getDensityString();
            this.densityBucket = d.getDensityBucket();
            this.densityDpi = d.getDensityDpi();
            this.scaledDensity = d.getScaledDensity();
            this.sharedLibraries = d.getSharedLibraries();
            this.systemFeatures = d.getSystemFeatures();
            this.screenHeight = d.getScreenHeight();
            this.screenWidth = d.getScreenWidth();
            this.simulator = d.isEmulator();
            this.bootloader = d.getBootloader();
            this.timeZone = d.getTimeZoneId();
            this.locale = d.getLocale();
            this.defaultBrowser = d.getDefaultBrowser();
            this.defaultSms = d.getDefaultSms();
            this.certificates = d.getCertificates();
            this.rooted = d.isRooted();
            // getCpuInfo returns a raw HashMap. The assignment relies on its entries being
            // Strings, which they are because they come from splitting lines.
            HashMap<String, String> cpuInfoHashMap = d.getCpuInfo();
            StringBuilder cpuInfoStr = new StringBuilder();
            int counter = 0;

            // Pairs are joined as "key=value;key=value" with no trailing separator. The order
            // follows HashMap iteration, so it may differ between runs. An empty map gives "".
            for (String key : cpuInfoHashMap.keySet()) {
                cpuInfoStr.append(key).append("=").append(cpuInfoHashMap.get(key));
                // With three keys, a separator is added after the first and second only, giving
                // "a=1;b=2;c=3". A single key produces "a=1" with no separator.
                if (++counter < cpuInfoHashMap.size()) {
                    cpuInfoStr.append(";");
                }
            }

            this.cpuInfo = cpuInfoStr.toString();
        }

        /**
         * Here "screenDensity" is the scale-factor string. In the legacy toJson it is the density
         * bucket.
         */
        JSONObject toBasicJson() {
            JSONObject object;
            try {
                object = new JSONObject();
                object.put("locale", this.locale);
                object.put("manufacturer", this.manufacturer);
                object.put("product", this.product);
                object.put("model", this.model);
                // "name" carries the Bluetooth adapter name.
                object.put("name", this.bluetoothName);
                object.put("osVersion", this.osVersion);
                object.put("root", this.rooted ? 1 : 0);
                object.put("screenHeight", this.screenHeight);
                object.put("screenWidth", this.screenWidth);
                object.put("timeZone", this.timeZone);
                object.put("sdkVersion", this.sdkVersion);
                object.put("screenDensity", this.densityString);
                object.put("simulator", this.simulator ? 1 : 0);
            } catch (Exception e) {
                Logger.logErrorWithThrowable("DeviceInfo", "Caught exception while constructing JSON for object Device", e);
                object = null;
            }

            return object;
        }

        /**
         * Used as the "Android" device object in the newer layout. densityDpi is sent as a string,
         * while scaledDensity is a JSON number.
         */
        JSONObject toFullJson() {
            JSONObject object;
            try {
                object = new JSONObject();
                object.put("defaultBrowser", this.defaultBrowser);
                object.put("densityDpi", String.valueOf(this.densityDpi));
                object.put("deviceID", this.deviceId);
                object.put("buildID", this.buildId);
                // Widened to double so that JSONObject.put(double) is chosen, as in SensorInfo.
                object.put("scaledDensity", (double)this.scaledDensity);
                object.put("sysAvailableFeatures", this.systemFeatures);
                object.put("sysSharedLibraryNames", this.sharedLibraries);
                object.put("fingerprint", this.fingerprint);
                object.put("hardware", this.hardware);
                object.put("radioVersion", this.radioVersion);
                object.put("device", this.device);
                object.put("board", this.board);
                object.put("displayVersion", this.displayVersion);
                object.put("buildUser", this.buildUser);
                object.put("buildHost", this.host);
                object.put("buildBrand", this.brand);
                object.put("buildTime", this.buildTime);
                object.put("buildVersionCodeName", this.buildCodename);
                object.put("bootloader", this.bootloader);
                object.put("defaultSms", this.defaultSms);
                object.put("cpu", this.cpuInfo);
                object.put("certificates", this.certificates);
                object.put("releaseBuildVersion", this.releaseVersion);
            } catch (Exception e) {
                Logger.logErrorWithThrowable("DeviceInfo", "Caught exception while constructing JSON for object Device", e);
                object = null;
            }

            return object;
        }

        /**
         * The legacy flat device object, which mixes the basic and full fields under one object.
         * It adds an empty serial and shapes the certificates by apiVersion.
         */
        JSONObject toJson(int apiVersion) {
            JSONObject object;
            try {
                object = new JSONObject();
                object.put("releaseBuildVersion", this.releaseVersion);
                object.put("buildVersionCodeName", this.buildCodename);
                object.put("manufacturer", this.manufacturer);
                object.put("model", this.model);
                object.put("name", this.bluetoothName);
                object.put("product", this.product);
                object.put("fingerprint", this.fingerprint);
                object.put("hardware", this.hardware);
                object.put("radioVersion", this.radioVersion);
                object.put("device", this.device);
                object.put("deviceID", this.deviceId);
                object.put("board", this.board);
                object.put("displayVersion", this.displayVersion);
                object.put("buildBrand", this.brand);
                object.put("buildHost", this.host);
                object.put("buildTime", this.buildTime);
                object.put("buildUser", this.buildUser);
                // The serial is always sent empty.
                object.put("serial", "");
                object.put("osVersion", this.osVersion);
                object.put("sdkVersion", this.sdkVersion);
                object.put("bootloader", this.bootloader);
                object.put("screenDensity", this.densityBucket);
                object.put("screenHeight", this.screenHeight);
                object.put("screenWidth", this.screenWidth);
                object.put("simulator", this.simulator ? 1 : 0);
                object.put("timeZone", this.timeZone);
                object.put("locale", this.locale);
                object.put("defaultBrowser", this.defaultBrowser);
                object.put("defaultSms", this.defaultSms);
                object.put("cpu", this.cpuInfo);
                object.put("root", this.rooted ? 1 : 0);
                // For API versions above 2, certificates are objects with issuerDn and subjectDn.
                if (apiVersion > 2) {
                    object.put("certificates", this.certificates);
                } else {
                    // older API versions expect certificates as "issuer\nsubject" strings
                    try {
                        if (this.certificates != null) {
                            JSONArray certPairs = new JSONArray();

                            for(int jsonCertificateObjectIndex = 0; jsonCertificateObjectIndex < this.certificates.length(); ++jsonCertificateObjectIndex) {
                                String issuerDn = this.certificates.getJSONObject(jsonCertificateObjectIndex).getString("issuerDn");
                                String subjectDn = this.certificates.getJSONObject(jsonCertificateObjectIndex).getString("subjectDn");
                                // An issuer "CN=A" and a subject "CN=B" become the single string
                                // "CN=A\nCN=B", with a newline between them.
                                certPairs.put(issuerDn + "\n" + subjectDn);
                            }

                            object.put("certificates", certPairs);
                        } else {
                            object.put("certificates", new JSONArray());
                        }
                    } catch (Exception e) {
                        // A certificate missing either field empties the whole list, but the rest
                        // of the device object is kept.
                        Logger.logErrorWithThrowable("DeviceInfo", "Failed to convert certificates to old-style JSON", e);
                        object.put("certificates", new JSONArray());
                    }
                }
            } catch (Exception e) {
                Logger.logErrorWithThrowable("DeviceInfo", "Caught exception while constructing JSON for object Device", e);
                object = null;
            }

            return object;
        }
    }
}
