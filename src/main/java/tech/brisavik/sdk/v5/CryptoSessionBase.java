package tech.brisavik.sdk.v5;

import java.util.concurrent.Semaphore;

// Base of sessions that wrap and unwrap data; all sessions share one fair semaphore.
abstract class CryptoSessionBase {
    /**
     * The semaphore is static, so one permit is shared by every session instance of every
     * subclass.
     */
    protected static Semaphore mutex = new Semaphore(1, true); // true - thread that was waiting for the longest will get the lock

    protected abstract byte[] wrap (byte[] toWrap);

    protected abstract byte[] unwrap (byte[] toUnwrap);

    protected abstract boolean isReady();

    protected abstract boolean deleteInvalidKey();
}
