package com.valsaro.asdkcommons.ntp

import android.os.SystemClock
import android.util.Log

import com.valsaro.exceptionhandlersdk.utils.AsdkLog

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * This is an SNTP client over UDP port 123. Requests run one at a time on a dispatcher limited to
 * a single IO thread.
 */
object SntpClientImpl {

    /**
     * Seconds between the NTP epoch (1900) and the Unix epoch (1970)
     */
    private const val SECONDS_1900_TO_1970 = 2208988800L

    /**
     * Dispatcher to ensure only one coroutine runs at a time
     */
    private val singleThreadDispatcher = Dispatchers.IO.limitedParallelism(1) // Limit to a single coroutine to prevent concurrency

    /**
     * Reads an NTP timestamp from the given offset in the buffer and converts it
     * to milliseconds since January 1, 1970.
     */
    private fun parseTimestamp(buffer: ByteArray, offset: Int): Long {
        AsdkLog.v("readTimeStamp for a given offset: %d", offset)
        val seconds = readUInt32(buffer, offset) // Seconds since Jan 1, 1900
        val fraction = readUInt32(buffer, offset + 4) // Fraction of a second
        AsdkLog.v("seconds without 1970 standard date: %d", seconds)
        AsdkLog.v("fraction with offset + 4: %d", fraction)

        // Calculate the milliseconds, truncating the fraction to whole milliseconds
        return (seconds - SECONDS_1900_TO_1970) * 1000 + ((fraction * 1000L) / 0x100000000L)
    }

    /**
     * Writes time in milliseconds since January 1, 1970 (UTC), encoded as
     * a big endian 32-bit seconds value since 1900 starting at the given offset in
     * the buffer, followed by the fractional second.
     *
     * @param buffer the buffer to write the data into
     * @param offset the start position for writing
     * @param time time in milliseconds
     */
    private fun writeTimestamp(buffer: ByteArray, offset: Int, time: Long) {
        AsdkLog.v(
            "writeTimeStamp in big endian format in the buffer, initial values %n buffer: %s, offset: %d, time: %d",
            buffer.contentToString(),
            offset,
            time
        )

        // Convert milliseconds since 1970 to seconds since 1900 (NTP epoch)
        val seconds = time / 1000L + SECONDS_1900_TO_1970
        // Both the seconds and the fraction take the low 32 bits of the Long, so seconds wrap
        // modulo 2^32 and the high bits are dropped.
        var index = offset;
        // Write the 32-bit seconds part (big-endian)
        buffer[index++] = (seconds shr 24).toByte() // Most significant byte
        buffer[index++] = (seconds shr 16).toByte()
        buffer[index++] = (seconds shr 8).toByte()
        buffer[index++] = (seconds shr 0).toByte() // Least significant byte

        // Calculate the fractional part of the seconds
        // Use (time - (time / 1000) * 1000) to get the milliseconds and shift it
        val fraction = (time - (time / 1000L) * 1000L) * 0x100000000L / 1000L

        // Write the 32-bit fraction part (big-endian)
        buffer[index++] = (fraction shr 24).toByte() // Most significant byte
        buffer[index++] = (fraction shr 16).toByte()
        buffer[index++] = (fraction shr 8).toByte()
        // The low fraction byte is random rather than derived from the clock, so bytes 40..47 of
        // the request never exactly encode startTime.
        buffer[index++] = (Math.random() * 255.0).toInt().toByte() // Random byte for remaining fraction

        AsdkLog.v(
            "buffer final values:%n %s",
            buffer.contentToString()
        );
    }

    /**
     * Reads an unsigned 32 bit big endian number
     * from the given offset in the buffer.
     */
    fun readUInt32(buffer: ByteArray, offset: Int): Long {
        AsdkLog.v("reading 32 bit for the offset... %d", offset)
        val b0 = buffer[offset].toInt()
        val b1 = buffer[offset + 1].toInt()
        val b2 = buffer[offset + 2].toInt()
        val b3 = buffer[offset + 3].toInt()

        // Convert signed bytes to unsigned values
        val i0 = if ((b0 and 0x80) == 0x80) (b0 and 0x7F) + 0x80 else b0
        val i1 = if ((b1 and 0x80) == 0x80) (b1 and 0x7F) + 0x80 else b1
        val i2 = if ((b2 and 0x80) == 0x80) (b2 and 0x7F) + 0x80 else b2
        val i3 = if ((b3 and 0x80) == 0x80) (b3 and 0x7F) + 0x80 else b3

        // The value lies in 0..2^32-1 and needs a Long, because an Int would turn values of 2^31
        // and above negative. The buffer must hold offset + 4 bytes.
        return (i0.toLong() shl 24) + (i1.toLong() shl 16) + (i2.toLong() shl 8) + i3.toLong()
    }

    /**
     * Sends an NTP request and returns the time information as a [TimeInfo] object,
     * which includes the network time, round-trip time, and device reference time.
     *
     * @param host NTP host to query.
     * @param timeout Socket timeout in milliseconds.
     * @return Flow emitting a [TimeInfo] object if successfully fetched, otherwise an exception.
     */
    @Throws(TimeoutCancellationException::class)
    fun requestTimeInfo(host: String, timeout: Int): Flow<TimeInfo> = flow {
        // This fixed 6 s cap is separate from the socket timeout, so the whole exchange fails with
        // TimeoutCancellationException after 6 s even if timeout is larger.
        withTimeout(6000) {
            // Initialize values for time calculation
            var networkTimeInMillis = 0L
            var deviceReferenceTimeInMillis = 0L
            var roundTripTimeInMillis = 0L

            // Create a DatagramSocket to send the NTP request and receive the response
            DatagramSocket().use { socket ->
                // Set the timeout for the socket
                socket.soTimeout = timeout

                // Resolve NTP server address
                val ntpServerAddress = InetAddress.getByName(host)

                // Create buffer for sending NTP request
                val ntpBufferSize = 48  // NTP packet size
                val requestBuffer = ByteArray(ntpBufferSize)
                val requestPacket = DatagramPacket(
                    requestBuffer, requestBuffer.size, ntpServerAddress, 123
                )

                // NTP request initialization (0x1B for the first byte of NTP protocol)
                requestBuffer[0] = 0x1B
                // Capture the current system time before sending the request
                val startTime = System.currentTimeMillis()
                // The monotonic elapsedRealtime clock measures the round trip, so wall-clock
                // changes during the exchange cannot skew it.
                val startTimeTicks = SystemClock.elapsedRealtime()

                // Write timestamp to the request buffer
                writeTimestamp(requestBuffer, 40, startTime)

                // Send the NTP request packet
                socket.send(requestPacket)

                // Receive the NTP response packet
                val responsePacket = DatagramPacket(requestBuffer, requestBuffer.size)
                // The response overwrites the request buffer. Offsets 24, 32 and 40 then hold the
                // server's originate, receive and transmit timestamps. A wait longer than
                // soTimeout throws SocketTimeoutException.
                socket.receive(responsePacket)

                // Capture the end time after receiving the response
                val endTimeTicks = SystemClock.elapsedRealtime()
                val firstRTT = endTimeTicks - startTimeTicks
                // endTime is derived from startTime plus the monotonic delta, not from a second
                // wall-clock read.
                val endTime = startTime + firstRTT  // Adjust end time with RTT

                // Parse NTP response times
                val originateTime = parseTimestamp(requestBuffer, 24)
                val receiveTime = parseTimestamp(requestBuffer, 32)
                val responseTransmitTime = parseTimestamp(requestBuffer, 40)

                // RTT calculation based on NTP protocol
                val roundTripTime = firstRTT - (responseTransmitTime - receiveTime)

                // Network time calculation
                val offset = (receiveTime - originateTime) + (responseTransmitTime - endTime)
                networkTimeInMillis = endTime + offset / 2

                // Device's reference time for comparison purposes
                deviceReferenceTimeInMillis = endTimeTicks
                // Log the calculated network time
                Log.i("SNTP", networkTimeInMillis.toString())

                roundTripTimeInMillis = roundTripTime;
            }

            // Emit the time information once calculations are complete
            emit(
                TimeInfo(
                    time = networkTimeInMillis,
                    timeReference = deviceReferenceTimeInMillis,
                    roundTripTime = roundTripTimeInMillis
                )
            )
        }
    }.flowOn(singleThreadDispatcher)  // Use a single-threaded dispatcher to prevent concurrency

    /**
     * Sends an NTP request and streams the current network time as a long value in milliseconds
     * since the Unix epoch.
     *
     * @param host NTP host to query.
     * @param timeout Socket timeout in milliseconds.
     * @return Flow emitting the network time in milliseconds (Unix time) if successfully fetched.
     */
    fun requestTime(host: String, timeout: Int): Flow<Long> = flow {
        // Emit the network time from requestTimeInfo
        requestTimeInfo(host, timeout).collect { timeInfo ->
            emit(timeInfo.time)  // Emit only the network time in Unix milliseconds
        }
    }
}
