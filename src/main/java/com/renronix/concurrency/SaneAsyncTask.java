package com.renronix.concurrency;

import android.os.AsyncTask;

/**
 * A task with one background step and one result, without AsyncTask's parameter and progress
 * types. performTask runs on a background thread; onFinish then runs on the main thread.
 */
public abstract class SaneAsyncTask<T>
{
    public abstract T performTask();

    /**
     * Does nothing by default; subclasses override it to use the result.
     */
    public void onFinish(T result)
    {
    }

    public void execute()
    {
        new AsyncTask<Void, Void, T>()
        {
            @Override
            protected T doInBackground(Void... params)
            {
                return performTask();
            }

            @Override
            protected void onPostExecute(T result)
            {
                onFinish(result);
            }
        }.execute();
    }
}
