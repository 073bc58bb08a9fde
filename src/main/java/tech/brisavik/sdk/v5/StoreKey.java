/*
 * Keeps the given key array reference together with a millisecond timestamp that the constructor
 * sets from the current clock and setTime can replace later.
 */
package tech.brisavik.sdk.v5;

/**
 * Класс входящего ключа
 */
class StoreKey {
    private byte[] keyValue;
    private long time;
    private long pointer;

    /**
     * Конструктор
     *
     * @param key значение ключа
     */
    public StoreKey(byte[] key) {

        this.keyValue = key;
        this.setTime(System.currentTimeMillis());
    }

    public long getPointer() {
        return pointer;
    }

    public byte[] getKeyValue() {
        return keyValue;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
