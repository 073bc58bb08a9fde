package tech.brisavik.sdk.v5;

import androidx.multidex.MultiDexApplication;

/**
 * Base class to be extended as a main application class.
 * This is the variant based on androidx.multidex.MultiDexApplication.
 * This class ensures the SDK is initialized and reset in correct way.
 */
public abstract class PCSDKMultiDexApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Same order as PCSDKApplication: base onCreate() first, then init().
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
        // onTerminate() is not called on production devices; reset() runs here only in emulated
        // processes.
        PCSDK.reset();
        super.onTerminate();
    }
}
