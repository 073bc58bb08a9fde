/*
 * Hands out its byte array as a single block, then reports no more data. A null or empty array has
 * no data from the start.
 */
package tech.brisavik.sdk.v5;

public class PCPlainDataProvider extends PCDataProvider
{
    byte[] data;
    public PCPlainDataProvider(byte[] data) {
        this.data = data;
    }

    @Override
    public boolean hasMoreData() {
        return this.data != null && this.data.length > 0;
    }

    @Override
    public byte[] getNextDataBlock() {
        byte[] data = this.data;
        this.data = null;
        return data;
    }
}
