package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;

import tech.brisavik.sdk.v5.PCTask;

/**
 * The base interface that the SDK uses to notify its clients about task status.
 *
 * This interface must be inherited by callbacks that provide updates
 * about a particular task running in background.
 *
 */
public interface PCTaskCallback {

    /**
     * Called when task was created and scheduled for execution by the SDK
     *
     * @param task a reference to the task that can be used to cancel it
     */
    default void onTaskCreated(@NonNull PCTask task) {
    }

    /**
     * Called when task was cancelled. No more callbacks from this task
     * will be invoked.
     */
    default void onTaskCancelled() {
    }
}
