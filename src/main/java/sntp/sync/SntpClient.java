/*
 * Queries an SNTP server over UDP and returns a TimeInfo holding the corrected server time, the
 * elapsed-realtime tick at which the reply arrived and the round-trip delay. requestTimeInfo runs
 * the exchange on a single-thread executor and waits up to 6 seconds for it. writeTimeStamp
 * encodes the local send time into the request, and readTimeStamp with readUInt32 decodes the
 * reply's 64-bit timestamps back into Unix milliseconds. The last result is also kept in the
 * public fields, which the executor thread writes.
 */
package sntp.sync;

import android.os.SystemClock;
import android.util.Log;

import exception.factory.ExceptionFactory;

import com.valsaro.commonssdk.ntp.TimeInfo;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import sntp.SntpTimeSource;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SntpClient implements SntpTimeSource {

    public long ticksAtReceive;
    public long ntpTime;
    public long roundTripDelay;
    /** NTP server port; a test points it at a local responder. */
    public int port = 123;

    /**
     * The single worker runs requests one at a time, so concurrent callers queue behind each
     * other.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    public final long readUInt32(byte[] buffer, int offset) {
        AsdkLog.v("reading 32 bit for the offset... %d", offset);

        int b1 = buffer[offset];
        int b2 = buffer[offset + 1];
        int b3 = buffer[offset + 2];
        int b4 = buffer[offset + 3];

        // Converts the signed byte to its unsigned value; e.g. byte -1 (0xFF) gives 1 + 127 + 127
        // = 255, while non-negative bytes pass through unchanged.
        b1 = ((b1 & 0x80) == 0x80) ? (1 + (b1 & 0x7F)) + 0x7F : b1;
        b2 = ((b2 & 0x80) == 0x80) ? (1 + (b2 & 0x7F)) + 0x7F : b2;
        b3 = ((b3 & 0x80) == 0x80) ? (1 + (b3 & 0x7F)) + 0x7F : b3;
        b4 = ((b4 & 0x80) == 0x80) ? (1 + (b4 & 0x7F)) + 0x7F : b4;

        return ((long) (b1) << 24) + ((long) (b2) << 16) + ((long) (b3) << 8) + ((long) (b4));

    }

    public TimeInfo requestTimeInfo(final String host, final int timeout) throws ASDKException {
        Future<TimeInfo> request = executor.submit(new Callable<TimeInfo>() {
            @Override
            public TimeInfo call() throws Exception {
                AsdkLog.v("requestTimeInfo(String host, int timeout)");

                try (DatagramSocket socket = new DatagramSocket()) {
                    // The timeout bounds the wait for the reply inside the worker; the caller's
                    // own wait is capped separately at 6000 ms.
                    socket.setSoTimeout(timeout);
                    InetAddress address = InetAddress.getByName(host);

                    byte[] buffer = new byte[48];
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, port);
                    buffer[0] = 27;
                    long originateTimeMillis = System.currentTimeMillis();
                    // Elapsed realtime measures the round trip, so wall-clock changes during the
                    // exchange do not distort it.
                    long initialTicks = SystemClock.elapsedRealtime();
                    writeTimeStamp(buffer, 40, originateTimeMillis);
                    socket.send(request);

                    // The reply reuses the request buffer and overwrites the bytes written above.
                    DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                    socket.receive(response);
                    long finalTicks = SystemClock.elapsedRealtime();
                    // Local wall-clock time at receipt, derived from the send time plus the
                    // monotonic elapsed time.
                    long currentTimePlusRttMillis = originateTimeMillis + (finalTicks - initialTicks);
                    long receiveTimeMillis = readTimeStamp(buffer, 24);
                    long transmitTimeMillis = readTimeStamp(buffer, 32);
                    long responseTimeMillis = readTimeStamp(buffer, 40);
                    // Local time at receipt corrected by the estimated clock offset
                    long adjustedReceiveTimeMillis =
                        currentTimePlusRttMillis + ((responseTimeMillis - currentTimePlusRttMillis) + (transmitTimeMillis - receiveTimeMillis)) / 2;

                    // With a local receipt time of 10000, a value of 9900 at 24, 10450 at 32 and
                    // 10460 at 40, the offset is (460 + 550) / 2 = 505, giving 10505.
                    ntpTime = adjustedReceiveTimeMillis;
                    ticksAtReceive = finalTicks;
                    // Local elapsed time minus the server's hold time between the values at 32 and
                    // 40; in the example above, 100 - 10 = 90 ms.
                    roundTripDelay = (finalTicks - initialTicks) - (responseTimeMillis - transmitTimeMillis);
                    Log.i("SNTP", String.valueOf(adjustedReceiveTimeMillis));
                } catch (Exception e) {
                    AsdkLog.d("SntpClient", "request time failed: " + e);
                    // Any failure inside the worker is wrapped as an SDK exception, which reaches
                    // the caller as an ExecutionException from get.
                    throw ExceptionFactory.getInstance().createSdkException(e, e.getMessage());
                }
                return new TimeInfo(ntpTime, ticksAtReceive, roundTripDelay);
            }
        });

        TimeInfo networkTime = null;
        try {
            // Waits at most 6000 ms whatever the socket timeout; interruption, worker failure and
            // timeout all end in an SDK exception.
            networkTime = request.get(6000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            AsdkLog.d("SntpClient", "request time failed: " + e);
            // throwException never returns normally
            ExceptionFactory.getInstance().throwSdkException(e, e.getMessage());
            throw null;
        }

        return networkTime;
    }

    public final void writeTimeStamp(byte[] buffer, int offset, long timeMillis) {
        AsdkLog.v("writeTimeStamp in big endian format in the buffer, initial values %n buffer: %s, offset: %d, time: %d", Arrays.toString(buffer), offset, timeMillis);

        long seconds = timeMillis / 1000L;
        long milliseconds = timeMillis - seconds * 1000L;

        // The number of seconds between 1900 and 1970
        long UTCOffset = 0x83aa7e80L;

        // 32 bit seconds
        seconds += UTCOffset;
        // Only the low 32 bits of the shifted seconds are written, in big-endian order.
        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) (seconds >> 0);

        // 32 bit fraction
        long fraction = milliseconds * 0x100000000L / 1000L;
        // The fraction is milliseconds scaled to 2^32 per second; e.g. 500 ms gives 0x80000000, of
        // which only the top three bytes are written.
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);

        // Lowest byte is a random value
        buffer[offset] = (byte) (Math.random() * 255.0);

        AsdkLog.v("buffer final values:%n %s", Arrays.toString(buffer));
    }

    public final long readTimeStamp(byte[] buffer, int offset) {
        AsdkLog.v("readTimeStamp for a given offset: %d", offset);

        long seconds = readUInt32(buffer, offset);
        long fraction = readUInt32(buffer, offset + 4);

        AsdkLog.v("seconds without 1970 standard date: %d", seconds);
        AsdkLog.v("fraction with offset + 4: %d", fraction);

        // Reverses writeTimeStamp: seconds since 1900 become milliseconds since 1970 and the
        // fraction is scaled back; e.g. a fraction of 0x80000000 adds 500 ms.
        return (seconds - 0x83aa7e80L) * 1000L + (fraction * 1000L) / 0x100000000L;
    }

}
