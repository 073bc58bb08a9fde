/*
 * Abstract contract for a subclass that supplies byte[] blocks, one call at a time.
 */
package tech.brisavik.sdk.v5;

public abstract class PCDataProvider {
    public abstract boolean hasMoreData();

    public abstract byte[] getNextDataBlock();
}
