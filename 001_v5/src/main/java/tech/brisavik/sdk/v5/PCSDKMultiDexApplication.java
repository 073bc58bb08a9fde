package tech.brisavik.sdk.v5;

import androidx.multidex.MultiDexApplication;

/**
 * Same lifecycle wiring as PCSDKApplication, for apps that must extend MultiDexApplication
 * instead.
 */
public abstract class PCSDKMultiDexApplication extends MultiDexApplication {

    /**
     * @return PCSDK singleton instance
     */
    public PCSDK getPCSDK() {
        return PCSDK.getInstance();
    }

    /**
     * Initializes PCSDK singleton
     */
    @Override
    public void onCreate() {
        super.onCreate();

        PCSDK.init(this);
    }

    /**
     * Performs final cleanup operations
     */
    @Override
    public void onTerminate() {
        PCSDK.reset();
        super.onTerminate();
    }

}
