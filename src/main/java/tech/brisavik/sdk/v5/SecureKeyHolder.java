/*
 * Keeps the key only in the form produced by CryptoStoreUtils.encode and decodes it again on every
 * getKey call. It also holds a timestamp, set at construction and changeable later.
 */
package tech.brisavik.sdk.v5;

class SecureKeyHolder {
    private final byte[] encodedKey;
    private long timestamp;

    public SecureKeyHolder(byte[] key)
    {
        encodedKey = CryptoStoreUtils.encode(key);
        setTimestamp(System.currentTimeMillis());
    }

    public byte[] getKey()
    {
        return CryptoStoreUtils.decode(encodedKey);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
