package queue;

import java.util.Collections;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Process-wide queue of network operations; the name set keeps one queued operation per name.
 */
public final class OperationQueue {
  public static final OperationQueue INSTANCE = new OperationQueue();
  public static final Set<String> queuedNames = Collections.newSetFromMap(new ConcurrentHashMap<>());
  public static final Queue<QueuedOperation> operations = new ConcurrentLinkedQueue<>();
}
