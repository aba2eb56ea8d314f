package app.tasks;

import java.util.concurrent.Executor;

/**
 * Base of a task run in the background: the owner sets executor and runs
 * {@code new JobRunnable(12, task, null)} on it, which calls doInBackground there and hands its result
 * to onPostExecute on the main looper.
 */
public abstract class AsyncTaskBase {

    /**
     * The executor the task runs on; kept so the task stays tied to its thread.
     */
    public Executor executor;

    public abstract String doInBackground(Object params);

    public abstract void onPostExecute(Object result);
}
