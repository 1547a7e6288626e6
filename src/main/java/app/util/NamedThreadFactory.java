/*
 * Creates daemon threads in one thread group named after the prefix, with the given priority and
 * numbered names such as worker-1 and worker-2 in creation order.
 */
package app.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

	public ThreadGroup threadGroup;
	public AtomicInteger threadCounter = new AtomicInteger(1);
	public final String namePrefix;
	public final int priority;
	
	public NamedThreadFactory(String namePrefix, int priority) {
		this.namePrefix = namePrefix;
		this.priority = priority;
                threadGroup = new ThreadGroup(namePrefix);
	}
	
	@Override
	public Thread newThread(Runnable r) {
		Thread ret = new Thread(threadGroup, r);
		// getAndIncrement gives each thread a distinct number even when threads are created
		// concurrently.
		ret.setName(namePrefix + "-" + threadCounter.getAndIncrement());
		ret.setPriority(priority);
		ret.setDaemon(true);
		return ret;
	}

}
