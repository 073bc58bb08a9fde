/*
 * Polls a condition from a Robolectric test, draining the paused main looper between checks so
 * that callbacks posted by background threads can run and change it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for the SDK's background work, running the callbacks that it posts to the main thread. */
public final class Await {
    private Await() {
    }

    public static void until(BooleanSupplier done) {
        // The timeout is 20 000 ms from the call.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs callbacks posted just before the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
