/*
 * Pairs one Thread with a PCTasksManager.TaskTag so the thread can be started, interrupted and
 * checked for liveness, and described by toString(). start() and stop() act only while isAlive()
 * gives the thread's current state.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;

public class PCTask
{
    Thread thread;
    /**
     * The no-argument constructor leaves this default.
     */
    PCTasksManager.TaskTag tag = PCTasksManager.TaskTag.UNDEFINED;

    PCTask()
    {}

    PCTask(Thread thread, PCTasksManager.TaskTag tag)
    {
        this.thread = thread;
        this.tag = tag;
    }

    void start()
    {
        // A thread that is still alive is left alone.
        if (thread != null && thread.isAlive())
            Logger.logVerbose("PCTask", "PCTask with tag " + tag.name() + " with thread " + thread.getId() + " is already started");
        else
        {
            Logger.logVerbose("PCTask", "Starting new PCTask with tag " + tag.name() + " with thread " + (thread.getId()));
            thread.start();
        }
    }

    void stop()
    {
        Logger.logVerbose("PCTask", "Trying to stop the task with thread " + (thread != null ? thread.getId() : null));

        if (thread != null && thread.isAlive())
        {
            Logger.logVerbose("PCTask", "Thread " + thread.getId() + " is alive, stopping...");
            // interrupt() only sets the thread's interrupt flag and does not wait, so the next log
            // line may still report true.
            thread.interrupt();
            Logger.logVerbose("PCTask", "Thread " + thread.getId() + " stopped successfully: " + thread.isAlive());
        }
        else if (thread != null)
            Logger.logVerbose("PCTask", "Thread " + thread.getId() + " is not alive anymore, no need to stop");
        else
            Logger.logVerbose("PCTask", "No thread associated with task, nothing to cancel");
    }

    public boolean isRunning()
    {
        return thread != null && thread.isAlive();
    }

    public PCTasksManager.TaskTag getTag()
    {
        return tag;
    }

    @NonNull
    @Override
    public String toString()
    {
        // The two-argument constructor can store a null tag, so toString() prints null for it.
        return "thread = " + (thread == null ? null : (thread.getId() + "/" + (thread.isAlive() ? "alive" :"dead"))) + "; tag = "
            + (tag == null ? null : tag.name());
    }
}
