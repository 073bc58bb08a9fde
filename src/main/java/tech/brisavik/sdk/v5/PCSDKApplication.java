package tech.brisavik.sdk.v5;

import android.app.Application;

/**
 * Base class to be extended as a main application class.
 * This class ensures the SDK is initialized and reset in correct way.
 * Example:
 * <code>
 *         public class PCSampleSDKApplication extends PCSDKApplication {
 * <p>
 *          }
 * </code>
 * or use your own application class and call methods from this class on corresponding levels
 */

public abstract class PCSDKApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // init() runs after super.onCreate(), once per process start.
        PCSDK.init(this);
    }

    /**
     * Get current PCSDK implementation
     *
     * @return - Current instance of PCSDK
     */
    public PCSDK getPCSDK() {
        return PCSDK.getInstance();
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate() only in emulated processes, never on production devices, so
        // this reset() does not run there.
        PCSDK.reset();
        super.onTerminate();
    }
}
