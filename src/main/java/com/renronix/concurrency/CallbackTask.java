/*
 * Runs a Task's execute as the SaneAsyncTask work in performTask. In onFinish it calls the
 * superclass's onFinish first, then passes the result to an optional Callback. The static execute
 * methods build an instance and start it.
 */
package com.renronix.concurrency;

public class CallbackTask <T> extends SaneAsyncTask<T>
{
    public interface Task<T>
    {
        T execute();
    }

    public interface Callback<T>
    {
        void success(T result);
    }

    public static <T> void execute(Task<T> task)
    {
        execute(task, null);
    }

    public static <T> void execute(Task<T> task, Callback<T> callback)
    {
        new CallbackTask<T>(task, callback).execute();
    }

    private final Task<T> task;
    private final Callback<T> callback;

    CallbackTask(Task<T> task, Callback<T> callback)
    {
        this.task = task;
        this.callback = callback;
    }

    @Override
    public T performTask()
    {
        return task.execute();
    }

    @Override
    public void onFinish(T result)
    {

        super.onFinish(result);

        // Callback is null when the task is started with the one-argument execute.
        if (callback != null)
            callback.success(result);
    }
}
