package tech.brisavik.sdk.v5;

/**
 * A dummy implementation of CryptoStore.
 * <p>
 * Returns data supplied to `encode` and `decode` directly as-is.
 * Used on Android versions below KitKat.
 */
class CryptoStoreDummy extends CryptoStore {

    @Override
    protected byte[] encode(byte[] data) {
        return data;
    }

    @Override
    protected byte[] decode(byte[] data) {
        return data;
    }

    @Override
    protected boolean prepare() {
        return true;
    }

    @Override
    protected boolean deleteInvalidKey() {
        // No key exists, so nothing is ever deleted and this always returns false.
        return false;
    }
}
