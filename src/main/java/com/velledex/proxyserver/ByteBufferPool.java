/*
 * A process-wide pool of fixed-size BufferChunks shared between threads. getBuffer reuses free
 * chunks from a concurrent queue or creates new ones. Once the allocated count reaches
 * immediateMax, it first blocks for up to a configured timeout waiting for returns, and runs one
 * of two callbacks if none arrive. Returned chunks are either queued again, waking any waiter, or
 * dropped from the count when the pool is above pooledMax and nobody is waiting. initialize must
 * run before getBuffer.
 */
package com.velledex.proxyserver;

import com.velledex.common.config.ByteBufferPoolConfig;
import com.velledex.utilities.logging.MoboLogger;

import app.network.captiveprobe.BufferChunk;
import app.preferences.Assertions;
import app.preferences.Callback;
import app.util.text.TextBuilders;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public enum ByteBufferPool {
		
	INSTANCE;

	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ByteBufferPool.class.getSimpleName());
	
	private final Queue<BufferChunk> freeBuffers = new ConcurrentLinkedQueue<>();
	private ByteBufferPoolConfig config;
	/**
	 * Counts chunks created minus those dropped in returnBuffer(int, Queue); chunks sitting in the
	 * free queue are still counted.
	 */
	private final AtomicInteger allocatedBuffers = new AtomicInteger();
	/**
	 * Gives each new chunk a distinct index, starting at 1.
	 */
	private final AtomicInteger idGen = new AtomicInteger();
	
	private final Object waitLock = new Object();
	/**
	 * Volatile so that returnBuffer can read it without holding waitLock; it is true only while a
	 * thread is inside the wait loop.
	 */
	private volatile boolean isWaiting = false;
	
	private Callback<Void> allocationMaxTimeoutCallback;
	private Callback<Void> immediateMaxTimeoutCallback;

	private BufferChunk makeNewBuffer() {
		BufferChunk pkt = new BufferChunk(idGen.incrementAndGet(), config.getBufferSize());
		allocatedBuffers.incrementAndGet();
		return pkt;
	}
	
	private void returnBuffers(Queue<BufferChunk> buffers) {
		for (BufferChunk p : buffers) {
			returnSingle(p);
		}
		signalImmediateMax();
	}
	
	private void returnSingle(BufferChunk pkt) {
		// The reading flag marks a chunk as sitting in the pool, and getBuffer clears it, so a
		// second return with no getBuffer in between fails this check.
		Assertions.checkConditionWithMessage(!pkt.reading, "Buffer returned multiple times");
		if (pkt.fromArray)
			// Copies made for resend are left to the GC instead of being pooled.
			LOGGER.trace("Buffer{} was a copy for resend, don't pool", pkt.index);
		else {
			pkt.reading = true;
			freeBuffers.add(pkt);
		}
	}
	
	private void signalImmediateMax() {
		synchronized (waitLock) {
			if (isWaiting) {
				waitLock.notifyAll();
			}
		}
	}
	
	private void waitForImmediateMax() {
		// Below immediateMax, no waiting happens at all.
		if (allocatedBuffers.get() < config.getImmediateMax())
			return;
		boolean isAllocationMax = allocatedBuffers.get() >= config.getAllocationMax();
		// Once the count is at or above allocationMax, the allocation timeout and callback apply
		// instead of the immediate ones.
		long timeoutMS = isAllocationMax ? config.getAllocationMaxWaitTimeoutMS() : config.getImmediateMaxWaitTimeoutMS();
		long startTime = 0;
		long waitLeft = timeoutMS;
		if (LOGGER.isTraceEnabled()) {
			startTime = System.currentTimeMillis();
			LOGGER.trace("Before tryAcquire: " + startTime);
		}
		synchronized(waitLock) {
			// The loop waits again after early wakeups or swallowed interrupts until a chunk is
			// free or the time runs out; with a 500 ms timeout and a wakeup at 200 ms on an empty
			// queue, it waits about 300 ms more.
			while (freeBuffers.isEmpty() && waitLeft > 0) {
				long startWait = System.currentTimeMillis();
				try {
					LOGGER.warn("Waiting: allocated={} free={} max={}/{}/{}", allocatedBuffers.get(), freeBuffers.size(), config.getPooledMax(), config.getImmediateMax(), config.getAllocationMax());
					isWaiting = true;
					waitLock.wait(waitLeft);
				} catch (InterruptedException ie) {
					// do nothing
				}
				waitLeft -= System.currentTimeMillis() - startWait;
			}
			isWaiting = false;
		}
		// The callback runs with null; when it returns, getBuffer still goes on and creates a new
		// chunk.
		if (freeBuffers.isEmpty()) {
			if (isAllocationMax) {
				allocationMaxTimeoutCallback.callback(null);
			} else {
				immediateMaxTimeoutCallback.callback(null);
			}
		}
		if (LOGGER.isTraceEnabled()) {
			long endTime = System.currentTimeMillis();
			LOGGER.trace("After tryAcquire: " + endTime + " waited " + (endTime - startTime));
		}
	}
	
	private boolean waitingForImmediateMax() {
		return isWaiting;
	}
	
	public BufferChunk getBuffer() {
		Assertions.checkConditionWithMessage(config != null, "ByteBufferPool used before initialized");
		waitForImmediateMax();
		BufferChunk pkt;
		// The loop exits only with a chunk: if creating one throws OutOfMemoryError, it waits
		// again and retries.
		do {
			pkt = freeBuffers.poll();
			if (pkt == null) { 
				try {
					pkt = makeNewBuffer();
				} catch (OutOfMemoryError e) {
					waitForImmediateMax();
				}
			}
		} while (pkt == null);
		pkt.flushed = false;
		// clear resets the position to 0 and the limit to capacity, and reading = false marks the
		// chunk as out of the pool.
		pkt.buffer.clear();
		pkt.reading = false;
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(TextBuilders.newStringBuilder("allocatedBuffers=")
				.append(allocatedBuffers)
				.append(" poolSize=")
				.append(freeBuffers.size())
				.toString());
		}
		// The warnings are throttled to counts that are multiples of 100 above immediateMax, or of
		// 500 above pooledMax.
		if (allocatedBuffers.get() > config.getImmediateMax() && allocatedBuffers.get() % 100 == 0) {
			LOGGER.warn(TextBuilders.newStringBuilder("Allocated buffers: ").append(allocatedBuffers.get()).append(" immediateMax: ").append(config.getImmediateMax()).append(" allocationMax: ").append(config.getAllocationMax()).toString());
		} else if (allocatedBuffers.get() > config.getPooledMax() && allocatedBuffers.get() % 500 == 0) {
			// Do some logging because we're growing into the allocatable space...
			LOGGER.warn(TextBuilders.newStringBuilder("Allocated buffers: ").append(allocatedBuffers.get()).append(" pooledMax: ").append(config.getPooledMax()).append(" allocationMax: ").append(config.getAllocationMax()).toString());
		}
		return pkt;
	}
	
	
	/**
	 * Must be called before getBuffer, which asserts that a config is set.
	 */
	public void initialize(ByteBufferPoolConfig config, Callback<Void> allocationMaxTimeoutCallback, Callback<Void> immediateMaxTimeoutCallback) {
		this.config = config;
		this.allocationMaxTimeoutCallback = allocationMaxTimeoutCallback;
		this.immediateMaxTimeoutCallback = immediateMaxTimeoutCallback;
	}
	
	public void returnBuffer(int handlerId, Queue<BufferChunk> pkts) {
		if (LOGGER.isTraceEnabled()) {
			for (BufferChunk pkt : pkts)
				LOGGER.trace(TextBuilders.newStringBuilder("returnedBuffer, bufferId=")
					.append(pkt.index)
					.append(" poolSize=")
					.append(freeBuffers.size())
					.append(" handlerId=")
					.append(handlerId)
					.toString());
		}
		// Above pooledMax the pool shrinks, unless a getBuffer caller is waiting for a free chunk.
		if (allocatedBuffers.get() > config.getPooledMax()) {
			// If we're asked to wait, put back into pool, otherwise release memory
			if (waitingForImmediateMax()) {
				returnBuffers(pkts);
			} else {
				if (LOGGER.isTraceEnabled() || allocatedBuffers.get() % 100 == 0) LOGGER.warn("Waiting: allocated={} free={} max={}/{}/{}", allocatedBuffers.get(), freeBuffers.size(), config.getPooledMax(), config.getImmediateMax(), config.getAllocationMax());
				// These chunks are not queued, so nothing refers to them from the pool; the count
				// drops by the queue's size.
				allocatedBuffers.addAndGet(-pkts.size());
			}
		} else
			returnBuffers(pkts);
	}
	
	/**
	 * A single return is always queued, fromArray copies aside, whatever pooledMax is; then any
	 * waiter is woken.
	 */
	public void returnBuffer(BufferChunk pkt) {
		returnSingle(pkt);
		signalImmediateMax();
	}
	
}
