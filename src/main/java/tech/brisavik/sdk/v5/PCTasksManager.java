package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A manager class for handling tasks (threads) for different requests.
 */
public class PCTasksManager {
    /**
     * A list of tasks to perform their job
     */
    private static List tasks = new ArrayList();

    /**
     * Stops the thread
     *
     * @param task - an instance of thread to stop
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static synchronized void cancel(@NonNull PCTask task) {
        // The membership check makes cancelling a task that was already removed, or never
        // enqueued, do nothing; stop() runs only for tasks still held in the list.
        if (tasks.contains(task)) {
            Logger.logVerbose("PCTasksManager", "task " + task + " found in task queue");
            task.stop();

            tasks.remove(task);
        }
    }

    /**
     * Stops all the tasks with specified tag
     * @param taskTag - tag of tasks
     */
    public static synchronized void cancelAllTasksByTag(TaskTag taskTag) {
        Logger.logVerbose("PCTasksManager", "Searching tasks of tag " + taskTag + " to stop");

        // An explicit iterator is needed because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException.
        Iterator<PCTask> iterator = tasks.iterator();
        while (iterator.hasNext()) {
            PCTask currentTask = iterator.next();
            // Tags are enum constants, so identity comparison is exact; several request types
            // share one tag, so one call may stop tasks of different requests.
            if (currentTask.tag == taskTag) {
                Logger.logVerbose("PCTasksManager", "Found task: " + currentTask);

                currentTask.stop();
                iterator.remove();
            }
        }
    }

    /**
     * Stops all the tasks
     */
    public static synchronized void cancelAllTasks() {
        Logger.logVerbose("PCTasksManager", "Stopping all the tasks");

        // Every task is stopped first and the list is cleared once afterwards, since removing
        // entries inside this for-each loop would throw.
        for (PCTask task :
                (List<PCTask>) tasks) {
            task.stop();
        }
        tasks.clear();
    }

    /**
     * Checks whether there are running tasks with specified tag
     * @param tag - tag to check
     * @return true if there is at least one thread with specified tag
     */
    public static synchronized boolean hasTaskWithTag(TaskTag tag) {
        for (PCTask task :
                (List<PCTask>) tasks) {
            // A task that is still listed but no longer running does not count, so this can return
            // false while getTaskQueueSize is above zero.
            if (task.tag == tag && task.isRunning()) return true;
        }
        return false;
    }

    /**
     * Gets the current number of tasks which are in the queue
     *
     * @return the size of the queue
     */
    public static synchronized int getTaskQueueSize() {
        // Counts every listed task, including ones whose thread has ended but that
        // removeTasksByThreadId has not yet dropped.
        return tasks.size();
    }

    /**
     * Adds a task to the list
     *
     * @param taskThread - an inner thread that will actually do some job
     * @param tag - tag of the task
     * @return a task that was added to the list
     */
    synchronized static PCTask enqueueTask(Thread taskThread, TaskTag tag) {
        PCTask newTask;
        try {
            newTask = new PCTask(taskThread, tag);
            // The task is listed before start(), so a removal by thread id issued once the thread
            // runs always finds its entry.
            Logger.logVerbose("PCTasksManager", "Adding a new task to task queue: " + tasks.add(newTask));
            Logger.logVerbose("PCTasksManager", "Queue size after adding a task: " + tasks.size());
            newTask.start();
        } catch (Exception e) {
            // Callers always get a non-null PCTask; on failure it is an empty one from the
            // no-argument constructor, not the instance that may already be in the list.
            Logger.logErrorWithThrowable("PCTasksManager", "Task wasn't added to queue. Exception caught", e);
            // return a new empty PCTask
            newTask = new PCTask();
        }

        return newTask;
    }

    /**
     * Removes all the tasks from the queue with the specified thread id
     *
     * @param threadId - an id of thread which should be removed from the queue if it's in the queue
     */
    synchronized static void removeTasksByThreadId(long threadId) {
        // Drops every entry with this thread id, not just the first, and does not call stop(); it
        // only forgets the task.
        Iterator<PCTask> iterator = tasks.iterator();
        while (iterator.hasNext()) {
            PCTask currentTask = iterator.next();
            if (currentTask.thread.getId() == threadId) {
                Logger.logVerbose("PCTasksManager", "Removing task " + currentTask);
                iterator.remove();
            }
        }
    }

    /**
     * Decides which tag a request's task gets, and so which cancelAllTasksByTag call can stop it.
     * Request types not listed fall through to UNDEFINED, and a null requestType throws
     * NullPointerException at the switch.
     */
    static TaskTag getTagForRequest(Request.RequestEnum requestType) {
        switch (requestType) {
            case METHOD_HEALTH_CHECK:
            case METHOD_ACTIVATION_CODE_INCORRECT:
            case METHOD_INVALID_PASSWORD:
            case METHOD_ROOT_DETECTED:
            case METHOD_HIGH_RISK_APPS_DETECTED:
            case METHOD_EVENT_V3:
                return TaskTag.SYSTEM;
            case METHOD_REMOTE_TEMPLATES_V3:
            case METHOD_GET_TEMPLATES_V3:
                return TaskTag.EXTENDED_AUTH;
            case METHOD_KEY_RENEW_CHALLENGE_V4:
            case METHOD_KEY_RENEW_RESPONSE_V4:
                return TaskTag.RENEW_USER;
            case METHOD_KEY_UPDATE_V4:
                return TaskTag.UPDATE_USER;
            case METHOD_REGISTER_AUTOSIGN_PUBLIC_KEY:
            case METHOD_GET_SCORING_SETTINGS:
                return TaskTag.AUTOSIGNER;
            case METHOD_GET_AUTOCONFIRM_TRANSACTIONS_V3:
                return TaskTag.AUTOSIGNER_GET_TRANSACTIONS;
            case METHOD_AUTOCONFIRM_TRANSACTION_V3:
                return TaskTag.AUTOSIGNER_CONFIRM_TRANSACTION;
            case METHOD_REGISTER:
            case METHOD_REGISTER_PUBLIC_KEY:
            case METHOD_REGISTER_DEVICE:
            case METHOD_REGISTER_FINGERPRINT:
                return TaskTag.REGISTER_USER;
            case METHOD_GET_OPERATION_DATA_V4:
                return TaskTag.LOAD_OPERATION;
            case METHOD_PROCESS_OPERATION_V4:
                return TaskTag.PROCESS_OPERATION;
            case METHOD_GET_OPERATIONS_V4:
                return TaskTag.LOAD_OPERATION_LIST;
            case METHOD_GET_TRANSACTIONS:
            case METHOD_GET_TRANSACTIONS_V3:
                return TaskTag.LOAD_TRANSACTION_LIST;
            case METHOD_GET_TRANSACTION_DATA:
            case METHOD_GET_BINARY_DATA_V3:
            case METHOD_GET_TRANSACTION_DATA_V3:
            case METHOD_LOQ_GET_TRANSACTION_ID_V3:
                return TaskTag.LOAD_TRANSACTION;
            case METHOD_CONFIRM_TRANSACTION:
            case METHOD_DECLINE_TRANSACTION:
            case METHOD_CONFIRM_TRANSACTION_V3:
            case METHOD_DECLINE_TRANSACTION_V3:
                return TaskTag.PROCESS_TRANSACTION;
            case METHOD_PKI_GET_CERTIFICATE_STATUS_V4:
                return TaskTag.PKI;
        }
        return TaskTag.UNDEFINED;
    }

    /**
     * Tags used for easy task management
     */
    public enum TaskTag {
        AUTOSIGNER,
        AUTOSIGNER_CONFIRM_TRANSACTION,
        AUTOSIGNER_GET_TRANSACTIONS,
        LOAD_OPERATION_LIST,
        LOAD_OPERATION,
        PROCESS_OPERATION,
        LOAD_TRANSACTION_LIST,
        LOAD_TRANSACTION,
        PROCESS_TRANSACTION,
        REGISTER_USER,
        RENEW_USER,
        EXTENDED_AUTH,
        UPDATE_USER,
        PKI,
        SYSTEM,
        /**
         * Fallback from getTagForRequest, so tasks of all unmapped requests share this one tag.
         */
        UNDEFINED
    }
}
