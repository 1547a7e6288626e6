package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A FileLogger run as its thread's runnable waits on the shared queue for log requests. */
@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {

    @Test
    public void workerWaitsForRequests() throws Exception {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread worker = new Thread(new FileLogger(RuntimeEnvironment.getApplication(), "worker.log"));
        worker.setDaemon(true);
        worker.setUncaughtExceptionHandler((thread, e) -> failure.set(e));
        worker.start();
        worker.join(1000);
        assertNull(failure.get());
        assertEquals(Thread.State.WAITING, worker.getState());
    }
}
