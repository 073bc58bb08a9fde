/*
 * Tests the SDK's set-up and process-wide settings inside the Robolectric sandbox, with ExampleApp
 * as the Application. Tests that need a server start their own ConfirmationServer and stop it in a
 * finally block. idle() runs whatever is queued on the paused main looper, and several tests need
 * it so that work posted there has run before they assert. Some tests change global settings
 * (background timeout, logger) and set them back at the end.
 */
package tech.brisavik.sdk.v5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import host.Await;
import host.HostRunner;
import server.ConfirmationServer;
import tech.brisavik.example.ExampleApp;

/** The SDK's own jobs (set-up and configuration), from the example app's start. */
@RunWith(HostRunner.class)
@Config(application = ExampleApp.class)
public class SdkSetUpTest {

    private static void idle() {
        // Runs everything queued on the main looper now, including tasks posted while the
        // Application was being created.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initRunsThroughTheApplicationAndResetFinishesIt() {
        // Idling first lets any work ExampleApp queued during its creation run before the checks.
        idle();
        ExampleApp app = (ExampleApp) RuntimeEnvironment.getApplication();
        assertTrue(PCSDK.isInitialized());
        assertEquals(app, PCSDK.getContext());
        // ProcessLifecycleOwner must be at least CREATED, which HostRunner's lifecycle sets up
        // before each test.
        assertTrue(ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED));
        PCSDK.reset();
        assertFalse(PCSDK.isInitialized());
    }

    /** A user issued by the stand-in server, imported and stored under a password. */
    static PCUser storedUser(ConfirmationServer server, String userId) {
        // The user is imported from the raw QR value the server issued, and storing it must return
        // 0.
        PCUser user = PCUsersManager.importUser(server.issueUser("bank", userId).qrRaw());
        assertEquals(0, PCUsersManager.store(user, userId, "Passw0rd!"));
        return user;
    }

    @Test
    public void removeAllUsersDeletesEveryStoredUserAndResets() throws Exception {
        ConfirmationServer server = new ConfirmationServer();
        server.start();
        try {
            storedUser(server, "u1");
            storedUser(server, "u2");
            assertEquals(2, PCUsersManager.listStorage().size());
            // removeAllUsers also leaves the SDK uninitialized, so init is called again before
            // listing storage, which must then be empty.
            PCSDK.removeAllUsers();
            assertFalse(PCSDK.isInitialized());
            PCSDK.init(RuntimeEnvironment.getApplication());
            assertTrue(PCUsersManager.listStorage().isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFixedApiVersionIsRememberedWithTheStoredUser() throws Exception {
        ConfirmationServer server = new ConfirmationServer();
        server.start();
        try {
            PCUser user = storedUser(server, "u1");
            // The user is set to 6 and saved, yet reads back as 0. Only after
            // setFixedApiVersion(true) does the stored 6 come back.
            user.apiVersion = 6;
            PCUsersManager.updateUser(user);
            assertEquals(0, PCUsersManager.getById(user.getUserId()).apiVersion);
            PCSDK.setFixedApiVersion(true);
            assertEquals(6, PCUsersManager.getById(user.getUserId()).apiVersion);
        } finally {
            server.stop();
        }
    }

    @Test
    public void realTimeFollowsTheServersDateHeader() throws Exception {
        // The Date header below claims a time one hour (3,600,000 ms) ahead of now.
        long hourAhead = System.currentTimeMillis() + 3600_000L;
        // Port 0 lets the system pick a free port; the listener is bound to loopback with a
        // backlog of 5.
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            Thread answer = new Thread(() -> {
                // It answers one connection. It reads up to 4096 bytes of the request without
                // parsing them, then replies 200 with an RFC 1123 Date in UTC, an empty body and a
                // closed connection. Errors are ignored so the thread just ends.
                try (Socket s = listener.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: " + DateTimeFormatter.RFC_1123_DATE_TIME
                            .format(Instant.ofEpochMilli(hourAhead).atZone(ZoneOffset.UTC))
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {
                }
            });
            answer.start();
            ConfirmationServer server = new ConfirmationServer();
            server.start();
            PCUser user = PCUsersManager.importUser(server.issueUser("bank", "u1").qrRaw());
            // The ConfirmationServer is needed only to issue the user; afterwards the user's
            // external URL is pointed at the raw socket instead.
            server.stop();
            user.pcExternalUrl = "http://127.0.0.1:" + listener.getLocalPort() + "/";
            assertEquals(0, PCUsersManager.store(user, "u1", "Passw0rd!"));
            // init runs again after the user is stored, so the SDK sees a user whose server gives
            // the shifted Date.
            PCSDK.init(RuntimeEnvironment.getApplication());
            answer.join(20000);
            // The Date header has one-second precision, so the check allows 5 seconds of slack.
            // For example, if now is 1,000,000 ms, real time must fall within 5,000 ms of
            // 4,600,000.
            Await.until(() -> Math.abs(PCSDK.getRealTime() - System.currentTimeMillis() - 3600_000L) < 5000);
        }
    }

    @Test
    public void callbacksRunOnTheMainThreadOrOnTheCallersThread() throws Exception {
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        // From a non-main thread the callback is posted to the main looper, so it has not run
        // after join and only runs on idle.
        Thread caller = new Thread(() -> PCSDK.runCallback(() -> ranOn.set(Thread.currentThread())));
        caller.start();
        caller.join();
        assertEquals(null, ranOn.get());
        idle();
        assertEquals(Looper.getMainLooper().getThread(), ranOn.get());

        // With main-thread delivery off, the callback runs directly on the calling thread, before
        // join returns.
        PCSDK.setCallbacksInvokedInMainThread(false);
        caller = new Thread(() -> PCSDK.runCallback(() -> ranOn.set(Thread.currentThread())));
        caller.start();
        caller.join();
        assertEquals(caller, ranOn.get());
    }

    @Test
    public void theAlternativeLoggerReceivesTheSdksLinesAtTheLevelSet() {
        List<String> lines = new ArrayList<>();
        AlternativeLogger logger = new AlternativeLogger() {
            // Only i() is overridden, so only lines the SDK logs through i() are collected.
            @Override public int i(String tag, String msg) { lines.add(msg); return 0; }
        };
        PCSDK.setAlternativeLogger(logger);
        // With logging off, the same call logs nothing; at debug level, the exact line below,
        // leading spaces included, must appear.
        PCSDK.setLogLevel(PCSDK.PC_NO_LOGGING);
        PCSDK.getSpyAppsList();
        assertTrue(lines.isEmpty());
        PCSDK.setLogLevel(PCSDK.PC_LOG_DEBUG);
        PCSDK.getSpyAppsList();
        assertTrue(lines.contains("   --- getSpyAppsList started"));
        PCSDK.setAlternativeLogger(null);
    }

    @Test
    public void customHttpHeadersReachTheServer() throws Exception {
        ConfirmationServer server = new ConfirmationServer();
        server.start();
        try {
            // The server records header names in lower case, so this header is checked as
            // "x-bank-channel".
            PCSDK.setCustomHttpHeaders(Collections.singletonMap("X-Bank-Channel", "mobile"));
            PCUser user = storedUser(server, "u1");
            AtomicReference<Object> done = new AtomicReference<>();
            // Registration goes without a push token; UserKeysTest.net stores "ok" on success.
            PCUsersManager.register(user, null, UserKeysTest.net(done));
            Await.until(() -> done.get() != null);
            assertEquals("ok", done.get());
            // At least one request must be a PATCH, which HttpURLConnection can send only because
            // of the URL handler HostRunner installs.
            assertTrue(server.requests().stream().anyMatch(r -> r.method.equals("PATCH")));
            // allMatch covers every request the server logged, so each one must carry the header.
            assertTrue(server.requests().stream().allMatch(r -> "mobile".equals(r.headers.get("x-bank-channel"))));
        } finally {
            server.stop();
        }
    }

    @Test
    public void expiredKeyHandlesAreFreedOnReturnFromTheBackground() {
        idle();
        // The timeout is 1000 ms here and reset to 15000 ms at the end.
        PCSDK.setHandlesBackgroundTimeout(1000);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        KeyHandleStore.putKey(4242L, new byte[]{1, 2, 3});
        activity.pause().stop();
        // ProcessLifecycleOwner delays its pause and stop events by 700 ms, so the looper is
        // advanced that far before the SDK can see the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(PCSDK.getInstance().appIsInBackground());
        // every handle saved on entering the background is older than the timeout on return
        SdkHelper.timeSyncTimeoutMs = -1;
        activity.start();
        idle();
        assertFalse(PCSDK.getInstance().appIsInBackground());
        // On return to the foreground, the handle saved under 4242 must be gone.
        assertFalse(KeyHandleStore.hasKey(4242L));
        // The activity is destroyed and the looper advanced again so no foreground state is left
        // when the timeout is reset.
        activity.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        PCSDK.setHandlesBackgroundTimeout(15000);
    }

    @Test
    public void checkRootSeesTestKeys() {
        assertFalse(PCSDK.checkRoot());
        // "test-keys" in the build tags is enough to make the root check true; the default build
        // tags make it false.
        ShadowBuild.setTags("test-keys");
        assertTrue(PCSDK.checkRoot());
    }

    @Test
    public void spyAppsAreTheBlackListedAndTheRiskyOnesNotWhiteListed() {
        install("com.teamviewer.host.market");
        // The first package asks for no permissions. Two packages ask for both usage stats and
        // overlay, one only for overlay. Only the first two may be reported: the third has both
        // permissions yet is left out, and the overlay-only one is not flagged.
        install("com.example.screenspy", "android.permission.PACKAGE_USAGE_STATS", "android.permission.SYSTEM_ALERT_WINDOW");
        install("com.kms.free", "android.permission.PACKAGE_USAGE_STATS", "android.permission.SYSTEM_ALERT_WINDOW");
        install("com.example.overlayonly", "android.permission.SYSTEM_ALERT_WINDOW");
        Map<String, String> found = PCSDK.getSpyAppsList();
        assertEquals(2, found.size());
        assertTrue(found.containsKey("com.teamviewer.host.market"));
        assertTrue(found.containsKey("com.example.screenspy"));
    }

    private static void install(String packageName, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // An empty varargs array becomes null, as PackageInfo has for an app that requests no
        // permissions.
        info.requestedPermissions = permissions.length == 0 ? null : permissions;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void analyzeQRValueTellsEachKind() {
        // JSON values are told apart by their keys, and line-based values by their first line and
        // line count. "201" with six lines, even after "\r\n", is a user, while three lines, a
        // non-numeric first line or an empty value give None.
        assertEquals(PCSDK.PCQRType.PCRestoreRequisites, PCSDK.analyzeQRValue("{\"auth_template\":\"x\"}"));
        assertEquals(PCSDK.PCQRType.PCTransaction, PCSDK.analyzeQRValue("{\"transaction_id\":\"1\"}"));
        assertEquals(PCSDK.PCQRType.PCTransaction, PCSDK.analyzeQRValue("203\nabc"));
        assertEquals(PCSDK.PCQRType.PCUser, PCSDK.analyzeQRValue("{\"user_id\":\"u\"}"));
        assertEquals(PCSDK.PCQRType.PCUser, PCSDK.analyzeQRValue("201\r\n2\n3\n4\n5\n6"));
        assertEquals(PCSDK.PCQRType.PCLogin, PCSDK.analyzeQRValue("{\"type\":\"login\"}"));
        assertEquals(PCSDK.PCQRType.PCeKYC, PCSDK.analyzeQRValue("{\"pc-kyc-connector-url\":\"u\"}"));
        assertEquals(PCSDK.PCQRType.None, PCSDK.analyzeQRValue("201\n2\n3"));
        assertEquals(PCSDK.PCQRType.None, PCSDK.analyzeQRValue("abc\n2\n3\n4\n5\n6"));
        assertEquals(PCSDK.PCQRType.None, PCSDK.analyzeQRValue(""));
    }

    @Test
    public void clearCachesRemovesOnlyTransactionBinaries() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File binary = new File(cache, "tx1.tbd");
        File other = new File(cache, "keep.txt");
        // Both files are made in the cache directory; && stops at the first failed create.
        assertTrue(binary.createNewFile() && other.createNewFile());
        assertEquals("6.0.407", PCSDK.getVersion());
        // Only the ".tbd" file may be removed; the other file in the same directory must remain.
        PCSDK.clearCaches();
        assertFalse(binary.exists());
        assertTrue(other.exists());
    }

    @Test
    public void deviceInfoAndFingerprint() throws Exception {
        // The device info for API version 6 must parse as a non-empty JSON object.
        JSONObject info = new JSONObject(DeviceInfo.getFullDeviceInfo(6));
        assertTrue(info.length() > 0);
        String fingerprint = PCUsersManager.getFingerPrint();
        assertFalse(fingerprint.isEmpty());
        // Two calls must give the same non-empty fingerprint.
        assertEquals(fingerprint, PCUsersManager.getFingerPrint());
        assertNotEquals(fingerprint, "");
    }
}
