package app.cache.manager;

import app.preferences.KeyProvider;

/**
 * Runs one periodic check off the caller's thread; the thread takes the check's key as its name.
 */
public class AsyncTaskRunner {
    public final Runnable task;

    public AsyncTaskRunner(Runnable task) {
        this.task = task;
    }

    public void execute() {
        String name = task instanceof KeyProvider ? ((KeyProvider) task).getKey() : task.getClass().getSimpleName();
        new Thread(task, name).start();
    }
}
