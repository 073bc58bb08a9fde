/*
 * Declares static native methods backed by the dsswrapper library, which take byte arrays, lengths
 * and long handles and return int.
 */
package tech.brisavik.sdk.v5;

class DssMobileLibraryWrapper {
    static {
        // Runs once when the class is initialized; if the library cannot be loaded,
        // UnsatisfiedLinkError is thrown and none of these methods can be called.
        System.loadLibrary("dsswrapper");
    }

    public static native int importRawKeys(byte[] bKEys, int numKeys, byte[] keys, long[] handlesFlag, long[] handles);

    public static native int generateHMAC(long handle, byte[] src, int srclen, int hashShortTo, byte[] hmac);

    public static native int exportKeys(long handleHmac, long handleEcdsa, byte[] pin_pass, int pin_pass_len, byte[] rand, int rand_len, int num_iter, byte[] keyValue, int[] kvLen);

    public static native int importEncryptedKeys(byte[] keyValue, int kvLen, byte[] pin_pass, byte[] rand, int num_iter, long[] handlesFlag, long[] handles);

    public static native int freeHandle(long handle);

}
