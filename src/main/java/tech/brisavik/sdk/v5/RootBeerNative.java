/*
 * Tries to load the checkroot native library once, when the class is initialized, and exposes its
 * native root-check calls; loaded records whether loading succeeded.
 */
package tech.brisavik.sdk.v5;

class RootBeerNative {
    static boolean loaded = false;

    static {
        try {
            System.loadLibrary("checkroot");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public native int checkForRoot(Object[] pathArray);

    public native int setLogDebugMessages(boolean logDebugMessages);

    public boolean isLoaded(){
        return loaded;
    }
}
