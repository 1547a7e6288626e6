package com.valsaro.pr.connectionsdk.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.valsaro.pr.eventcollector.utils.CsdkLog;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * IOManager.  Allows code to run on different threads depending on whether or not
 * it will return results, and if so where.  Uses callbacks and handlers to allow results to be delivered
 * to a specified thread.
 */
public class IOManager implements Runnable {

    public static IOManager instance;

    public PriorityBlockingQueue<IOJob> jobQueue;
    public boolean running = true;
    public ResultHandler mainHandler = null;

    /**
     * Create the IOManager and start processing jobs.
     *
     * @param threads The number of threads to run.
     */
    public IOManager(int threads) {
        // Direct construction after the singleton exists is rejected; getInstance() is the only
        // intended path.
        if (instance != null)
            throw new RuntimeException("Use getInstance() only to create instance of EventCollector.");

        // Create a handler for the main (UI) thread to delivery back results
        mainHandler = new ResultHandler(Looper.getMainLooper());
        // Create a job queue to keep track of jobs to run
        jobQueue = new PriorityBlockingQueue<>(32);
        // Start our threads
        for (int i = 0; i < threads; i++) {
            Thread actionThread = new Thread(this);
            actionThread.setName(String.format("%s-%d", "IOManager", i));
            // This passes an Android process priority constant to Thread.setPriority, which takes
            // a Java priority.
            actionThread.setPriority(Process.THREAD_PRIORITY_BACKGROUND);
            actionThread.start();
        }
    }

    public static void throwNotInitialized() throws RuntimeException {
        CsdkLog.e("CSDK not initialized.");
        throw new RuntimeException("Exception trying to use CSDK before initialized.");
    }

    /**
     * Adds a job to the job queue.  Make sure everything is initialized before this is called.
     */
    public static void addJob(IOJob job) {
        synchronized (IOManager.class) {
            // Calling getInstance() here creates the manager if needed, so the else branch runs
            // only if the queue is null.
            if (getInstance() != null && getInstance().jobQueue != null) {
                getInstance().jobQueue.add(job);
            } else {
                throwNotInitialized();
            }
        }
    }

    /**
     * Indicates whether there are jobs waiting in the queue.
     * Make sure everything is initialized before this is called.
     */
    public static boolean getIOManagerBusy() {
        synchronized (IOManager.class) {
            if (getInstance() != null && getInstance().jobQueue != null) {

                return getInstance().jobQueue.size() > 0;
            } else {
                throwNotInitialized();
            }

            // Reached only if throwNotInitialized returns, which it never does.
            return true;
        }
    }

    /**
     * Get single instance.
     */
    public static synchronized IOManager getInstance() {
        // Lazily creates one manager with five worker threads.
        if (instance == null) {
            instance = new IOManager(5);
        }
        return instance;
    }

    /**
     * Get total jobs in queue; goes with above.  Must be initialized.
     */
    public static int getJobsInQueue() {
        synchronized (IOManager.class) {
            if (getInstance() != null && getInstance().jobQueue != null) {
                return getInstance().jobQueue.size();
            } else {
                throwNotInitialized();
            }

            return 0;
        }
    }

    @Override
    public void run() {
        // Every worker renames itself to the same name here, replacing the numbered name set at
        // construction.
        Thread.currentThread().setName("IOManager");
        // Run until told to stop.
        while(running) {
            IOJob job = null;
            try {
                // Get the next job queued for execution; this is blocking and will wait until a job
                // is available.
                job = jobQueue.take();
                long timeToRun = System.currentTimeMillis();
                // Run the code in the job's Callable.
                CsdkLog.d(String.format("%s Running Job: %s", Thread.currentThread().getName(), job.name));
                Message msgResult = new Message();
                msgResult.obj = job;
                // A job whose callable returns null, as the event callables do, is later routed to
                // onError.
                try {
                    job.networkResponse = job.callable.call();
                } catch (Exception e) {
                    CsdkLog.e(e);
                    job.error = true;
                }
                CsdkLog.d(String.format("%s Finished in %dms ", job.name, (System.currentTimeMillis() - timeToRun)));

                // Find out which thread's handler we should send this to
                Handler sendHandler = mainHandler;
                if (job.handler != null) {
                    // A job observed on the main thread is answered through mainHandler, even if
                    // it has its own handler.
                    if (job.observableThread == null || job.observableThread != Looper.getMainLooper().getThread()) {
                        if (job.handler.getLooper() != null) {
                            Thread thread = job.handler.getLooper().getThread();
                            if (thread != null && thread.isAlive()) {
                                sendHandler = job.handler;
                            } else {
                                //This thread has died
                                CsdkLog.e("Receiving thread died before response delivery.");
                                // The job is dropped without any callback when its receiving
                                // thread is gone.
                                continue;
                            }
                        } else {
                            //This thread has died...
                            CsdkLog.e("Receiving Looper died before response delivery.");
                            continue;
                        }
                    }
                }

                // Send the message to its handler
                sendHandler.sendMessage(msgResult);

            } catch (Exception e) {
                CsdkLog.e(e);

                if (job != null) job.error = true;
            }
        }
    }

    public void terminate() {
        // Workers check this flag only between jobs, so a worker blocked in take() keeps waiting
        // until another job arrives.
        running = false;
    }

    public static class ResultHandler extends Handler {
        public ResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null && msg.obj instanceof IOJob) {
                IOJob job = (IOJob) msg.obj;
                // Both an error and a null response go to onError, which gets the possibly null
                // response.
                if (job.error || job.networkResponse == null) {
                    if (job.onError != null) {
                        job.onError.accept(job.networkResponse);
                    }
                } else {
                    if (job.onNext != null) {
                        job.onNext.accept(job.networkResponse);
                    }
                }
            }
        }
    }
}
