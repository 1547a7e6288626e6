package app.network.captiveprobe;

import java.nio.ByteBuffer;

/**
 * One pooled packet buffer (see ByteBufferPool). flushed: a reader took ownership, so the
 * tun loop must not return it to the pool; reading: the chunk sits in the pool; fromArray: a
 * copy that is never pooled.
 */
public class BufferChunk {

	public final int index;
	public final ByteBuffer buffer;
	public volatile boolean flushed;
	public boolean fromArray;
	public volatile boolean reading;

	public BufferChunk(int index, int size) {
		this.index = index;
		this.buffer = ByteBuffer.allocate(size);
	}
}
