package app.network.captiveprobe;

import com.velledex.proxyserver.ByteBufferPool;

import app.cache.manager.NetworkEventListener;
import app.http.headers.TlsSocketHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;

/**
 * Bytes on their way between the two sides of a proxied connection. The pending bytes are
 * [dataStart, dataEnd) of one growable buffer, preceded by whole packet chunks that the VPN hands
 * over without copying (buffers, totalLength bytes). Sent bytes stay in place while rewind is
 * allowed, so a request can be replayed on a new connection; TCP keeps sent bytes until they are
 * acknowledged (advance without clearing, setStart/restoreStart to resend). With a
 * TlsSocketHelper the buffer holds plain text and encrypts on write and decrypts on read.
 */
public class SslBuffer {
    public final int id;
    public ByteBuffer buffer;
    public int dataStart;
    public int dataEnd;
    public int readPos;
    public int pendingBytes;
    public int savedStart = -1;
    public final LinkedList<BufferChunk> buffers = new LinkedList<>();
    public int totalLength;
    public boolean allowRewind;
    public boolean reading;
    /** Ciphertext read but not yet decrypted, and encrypted bytes not yet written. */
    public ByteBuffer netIn;
    public ByteBuffer netOut;

    public SslBuffer(int id, int size) {
        this.id = id;
        this.buffer = ByteBuffer.allocate(size);
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    /** The pending bytes as the buffer's position and limit. */
    public ByteBuffer getInputBuffer() {
        checkState();
        buffer.limit(dataEnd);
        buffer.position(dataStart);
        return buffer;
    }

    public int getPendingSize() {
        return dataEnd - dataStart + totalLength;
    }

    public int getDataEnd() {
        return dataEnd;
    }

    public int getFreeSpace() {
        return Math.max(0, buffer.capacity() - dataEnd - totalLength);
    }

    /** The flat region is only used while no chunks are pending. */
    public void checkState() {
        if (!buffers.isEmpty() || dataStart < 0 || dataStart > dataEnd || dataEnd > buffer.capacity()) {
            throw new IllegalStateException("id=" + id + " chunks=" + buffers.size() + " dataStart=" + dataStart
                    + " dataEnd=" + dataEnd + " capacity=" + buffer.capacity());
        }
    }

    public void ensureCapacity(int size) {
        if (buffer.capacity() < size) {
            ByteBuffer larger = ByteBuffer.allocate(size);
            System.arraycopy(buffer.array(), 0, larger.array(), 0, dataEnd);
            buffer = larger;
        }
    }

    /** Empties the buffer and gives the chunks back to the pool. */
    public void clearBuffers() {
        if (!buffers.isEmpty()) {
            ByteBufferPool.INSTANCE.returnBuffer(id, buffers);
            buffers.clear();
        }
        totalLength = 0;
        dataStart = 0;
        dataEnd = 0;
        readPos = 0;
        pendingBytes = 0;
        savedStart = -1;
    }

    public void reset() {
        clearBuffers();
        allowRewind = false;
        reading = false;
        netIn = null;
        netOut = null;
    }

    /** Marks count more bytes as sent; with clear set an emptied buffer starts over at 0. */
    public void advance(int count, boolean clear) {
        dataStart += count;
        if (clear && dataStart >= dataEnd && buffers.isEmpty()) {
            clearBuffers();
        }
    }

    public void setStart(int start) {
        savedStart = dataStart;
        dataStart = start;
    }

    public void restoreStart() {
        if (savedStart >= 0) {
            dataStart = savedStart;
            savedStart = -1;
        }
    }

    public void setReading(boolean reading) {
        this.reading = reading;
    }

    public void setAllowRewind(boolean allowRewind) {
        this.allowRewind = allowRewind;
    }

    public boolean canRewind() {
        return allowRewind;
    }

    /** Makes every byte kept since the buffer was last emptied pending again. */
    public void rewind() {
        if (allowRewind) {
            dataStart = 0;
        }
    }

    /** Moves the pending bytes to the front (not while rewind is allowed) and counts them. */
    public void compact() {
        if (!allowRewind && buffers.isEmpty() && dataStart > 0) {
            System.arraycopy(buffer.array(), dataStart, buffer.array(), 0, dataEnd - dataStart);
            dataEnd -= dataStart;
            dataStart = 0;
        }
        pendingBytes = getPendingSize();
    }

    /** Copies as much of data as fits, returning the count. */
    public int fill(byte[] data, int offset, int length) {
        int count = Math.max(0, Math.min(length, buffer.capacity() - dataEnd));
        System.arraycopy(data, offset, buffer.array(), dataEnd, count);
        dataEnd += count;
        return count;
    }

    public void writeBytes(byte[] data) {
        flatten();
        ensureCapacity(dataEnd + data.length);
        System.arraycopy(data, 0, buffer.array(), dataEnd, data.length);
        dataEnd += data.length;
    }

    /** Copies pending chunks into the flat region, so it can be parsed as a whole. */
    public void flatten() {
        if (!buffers.isEmpty()) {
            if (dataStart > 0 && !allowRewind) {
                compact();
            }
            ensureCapacity(dataEnd + totalLength);
            System.arraycopy(buffer.array(), dataStart, buffer.array(), dataStart + totalLength, dataEnd - dataStart);
            int pos = dataStart;
            for (BufferChunk chunk : buffers) {
                ByteBuffer data = chunk.buffer;
                int length = data.remaining();
                data.get(buffer.array(), pos, length);
                pos += length;
            }
            dataEnd += pos - dataStart;
            ByteBufferPool.INSTANCE.returnBuffer(id, buffers);
            buffers.clear();
            totalLength = 0;
        }
    }

    /** A stream over the pending bytes; reading it moves readPos, not dataStart. */
    public InputStream getInputStream() {
        flatten();
        readPos = dataStart;
        return new InputStream() {
            @Override
            public int read() {
                return readPos < dataEnd ? buffer.array()[readPos++] & 0xff : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                if (readPos >= dataEnd) {
                    return len == 0 ? 0 : -1;
                }
                int count = Math.min(len, dataEnd - readPos);
                System.arraycopy(buffer.array(), readPos, b, off, count);
                readPos += count;
                return count;
            }

            @Override
            public int available() {
                return dataEnd - readPos;
            }
        };
    }

    /** Reads what the channel has into the free space; -1 at end of stream. */
    public int readRaw(SocketChannel channel) throws IOException {
        flatten();
        if (dataEnd == buffer.capacity()) {
            compact();
        }
        buffer.limit(buffer.capacity());
        buffer.position(dataEnd);
        int read = channel.read(buffer);
        if (read > 0) {
            dataEnd += read;
        }
        return read;
    }

    public int readFrom(SocketChannel channel, NetworkEventListener listener) throws IOException {
        return readRaw(channel);
    }

    /**
     * Writes the pending bytes, chunks first; -1 when the channel is closed for output. Sent
     * chunks go back to the pool unless rewind is allowed.
     */
    public int writeTo(SocketChannel channel, NetworkEventListener listener, Logger logger) throws IOException {
        if (channel.socket().isOutputShutdown()) {
            return -1;
        }
        if (!buffers.isEmpty() && allowRewind) {
            flatten();
        }
        int written = 0;
        while (!buffers.isEmpty()) {
            BufferChunk chunk = buffers.peek();
            int count = channel.write(chunk.buffer);
            written += count;
            totalLength -= count;
            if (chunk.buffer.hasRemaining()) {
                return written;
            }
            buffers.poll();
            ByteBufferPool.INSTANCE.returnBuffer(chunk);
        }
        if (dataEnd > dataStart) {
            ByteBuffer data = getInputBuffer();
            int count = channel.write(data);
            dataStart += count;
            written += count;
            buffer.limit(buffer.capacity());
        }
        if (!allowRewind && dataStart == dataEnd) {
            dataStart = 0;
            dataEnd = 0;
        }
        if (logger != null && logger.isTraceEnabled()) {
            logger.trace("id={} wrote={} pending={}", id, written, getPendingSize());
        }
        return written;
    }

    public int writeAll(SocketChannel channel, Logger logger) throws IOException {
        return writeTo(channel, null, logger);
    }

    /** Encrypts and writes the pending bytes; returns the plain bytes taken, -1 when closed. */
    public int writeSecure(SelectionKey key, TlsSocketHelper tls, Logger logger, int connectionId,
            InetSocketAddress address, NetworkEventListener listener) throws IOException {
        SocketChannel channel = (SocketChannel) key.channel();
        if (netOut == null) {
            netOut = ByteBuffer.allocate(tls.getPacketBufferSize());
            netOut.flip();
        }
        // Encrypted bytes left from the previous write go first.
        if (netOut.hasRemaining()) {
            channel.write(netOut);
            if (netOut.hasRemaining()) {
                return 0;
            }
        }
        flatten();
        int taken = 0;
        // An empty buffer still wraps while the engine has handshake data to send.
        while (dataEnd > dataStart || tls.engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
            ByteBuffer plain = getInputBuffer();
            netOut.clear();
            SSLEngineResult result = tls.engine.wrap(plain, netOut);
            buffer.limit(buffer.capacity());
            int consumed = result.bytesConsumed();
            dataStart += consumed;
            taken += consumed;
            netOut.flip();
            if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                return -1;
            }
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                netOut = ByteBuffer.allocate(netOut.capacity() * 2);
                netOut.flip();
                continue;
            }
            if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                tls.runDelegatedTasks(key);
                break;
            }
            channel.write(netOut);
            if (netOut.hasRemaining() || (consumed == 0 && result.bytesProduced() == 0)) {
                break;
            }
        }
        if (!allowRewind && dataStart == dataEnd) {
            dataStart = 0;
            dataEnd = 0;
        }
        if (logger != null && logger.isTraceEnabled()) {
            logger.trace("SSL -> id={} plain={} to={}", connectionId, taken, address);
        }
        return taken;
    }

    /** Reads ciphertext and decrypts what it can; returns the bytes read, -1 at end of stream. */
    public int readSecure(SelectionKey key, TlsSocketHelper tls, Logger logger, int connectionId,
            InetSocketAddress address) throws IOException {
        SocketChannel channel = (SocketChannel) key.channel();
        if (netIn == null) {
            netIn = ByteBuffer.allocate(tls.getPacketBufferSize());
        }
        if (!netIn.hasRemaining()) {
            ByteBuffer larger = ByteBuffer.allocate(netIn.capacity() * 2);
            netIn.flip();
            larger.put(netIn);
            netIn = larger;
        }
        int read = channel.read(netIn);
        if (read == -1 && netIn.position() == 0) {
            return -1;
        }
        int plain = unwrap(tls);
        if (logger != null && logger.isTraceEnabled()) {
            logger.trace("SSL <- id={} read={} plain={} from={}", connectionId, read, plain, address);
        }
        return plain == -1 ? -1 : read;
    }

    /** Decrypts ciphertext already read; returns the plain bytes produced. */
    public int unwrapMore(SelectionKey key, TlsSocketHelper tls, Logger logger, int connectionId,
            InetSocketAddress address, NetworkEventListener listener) throws IOException {
        if (netIn == null || netIn.position() == 0) {
            return 0;
        }
        return unwrap(tls);
    }

    private int unwrap(TlsSocketHelper tls) throws SSLException {
        flatten();
        int produced = 0;
        netIn.flip();
        try {
            while (netIn.hasRemaining()) {
                ensureCapacity(dataEnd + tls.engine.getSession().getApplicationBufferSize());
                buffer.limit(buffer.capacity());
                buffer.position(dataEnd);
                SSLEngineResult result = tls.engine.unwrap(netIn, buffer);
                int count = buffer.position() - dataEnd;
                dataEnd += count;
                produced += count;
                if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                    return produced > 0 ? produced : -1;
                }
                if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW || count == 0) {
                    break;
                }
            }
        } finally {
            netIn.compact();
        }
        return produced;
    }
}
