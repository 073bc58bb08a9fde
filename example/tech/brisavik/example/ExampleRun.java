/*
 * A single Robolectric test drives the whole example. It idles the main looper, sets the SDK's
 * global options and prints SDK and device info. It then runs each Example class in a fixed order
 * against one ConfirmationServer, stops the server in finally, resets the SDK and prints
 * isInitialized again to show the reset.
 */
package tech.brisavik.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Collections;

import host.HostRunner;
import server.ConfirmationServer;
import tech.brisavik.sdk.v5.DeviceInfo;
import tech.brisavik.sdk.v5.PCSDK;
import tech.brisavik.sdk.v5.PCUsersManager;

/**
 * Starts the example app on the host (Robolectric) and calls the SDK's public API, printing what
 * each call returned. Run it with: mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(HostRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    /**
     * This is the single output format for every example: the job name, a colon, then the result's
     * toString.
     */
    static void print(String job, Object result) {
        System.out.println(job + ": " + result);
    }

    @Test
    public void run() throws Exception {
        // Drains the main looper, so work the application posted there during startup has run
        // before isInitialized is checked.
        shadowOf(Looper.getMainLooper()).idle();
        print("isInitialized", PCSDK.isInitialized());
        print("getVersion", PCSDK.getVersion());
        PCSDK.setLogLevel(PCSDK.PC_LOG_DEBUG);
        PCSDK.setAlternativeLogger(null);
        // This is set before any asynchronous call, so every later callback follows this choice.
        PCSDK.setCallbacksInvokedInMainThread(true);
        print("areCallbacksInvokedInMainThread", PCSDK.areCallbacksInvokedInMainThread());
        PCSDK.setCustomHttpHeaders(Collections.singletonMap("X-Example", "1"));
        print("getCustomHttpHeaders", PCSDK.getCustomHttpHeaders());
        PCSDK.setFixedApiVersion(false);
        PCSDK.setHandlesBackgroundTimeout(60000);
        print("getRealTime", PCSDK.getRealTime());
        print("checkRoot", PCSDK.checkRoot());
        print("getSpyAppsList", PCSDK.getSpyAppsList());
        print("analyzeQRValue", PCSDK.analyzeQRValue("{\"type\":\"login\"}"));
        PCSDK.clearCaches();
        print("getFingerPrint", PCUsersManager.getFingerPrint());
        print("getFullDeviceInfo", DeviceInfo.getFullDeviceInfo(6));
        ConfirmationServer server = new ConfirmationServer();
        print("stand-in server", server.start());
        try {
            // The runners share this server and the SDK's global state, so they run one after
            // another in this order.
            ExampleUsers.run(server);
            ExampleUserKeys.run(server);
            ExampleTransactions.run(server);
            ExampleKyc.run(server);
            ExampleGost.run(server);
        } finally {
            server.stop();
        }
        PCSDK.reset();
        print("isInitialized after reset", PCSDK.isInitialized());
    }
}
