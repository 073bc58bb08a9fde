package tech.brisavik.sdk.v5;

import android.app.Application;

/**
 * PCSDKApplication class initializes PCSDK singleton. It should be declared as a base
 * application class in the AndroidManifest.xml file of your application:
 *
 * <pre>
 * {@code
 * <?xml version="1.0" encoding="utf-8"?>
 * <manifest xmlns:android="http://schemas.android.com/apk/res/android"
 *          package="com.example.app">
 *     <application
 *         android:name="com.example.app.MyApplication"
 *         ...>
 *     </application>
 * </manifest>
 * }
 * </pre>
 */
public abstract class PCSDKApplication extends Application {

    /**
     * @return PCSDK singleton instance
     */
    public PCSDK getPCSDK() {
        // Null until onCreate() has run PCSDK.init().
        return PCSDK.getInstance();
    }

    /**
     * Initializes PCSDK singleton
     */
    @Override
    public void onCreate() {
        // super.onCreate() runs first, so the application is set up before init() uses it as the
        // context.
        super.onCreate();

        PCSDK.init(this);
    }

    /**
     * Performs final cleanup operations
     */
    @Override
    public void onTerminate() {
        // SDK state is reset before the platform's own teardown runs.
        PCSDK.reset();
        super.onTerminate();
    }
}
