package sntp.sync;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valsaro.commonssdk.ntp.TimeInfo;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SNTP time read from a local responder whose clock runs an hour ahead; no responder fails. */
@RunWith(RobolectricTestRunner.class)
public class SntpClientTest {
    private static final long OFFSET_MS = 3_600_000L;

    private static void putTime(ByteBuffer b, int at, long millis) {
        b.putInt(at, (int) (millis / 1000 + 2208988800L));
        b.putInt(at + 4, (int) ((millis % 1000) * 0x100000000L / 1000));
    }

    @Test
    public void timeComesFromTheResponderAndSilenceFails() throws Exception {
        DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread responder = new Thread(() -> {
            try {
                byte[] data = new byte[48];
                DatagramPacket request = new DatagramPacket(data, data.length);
                server.receive(request);
                ByteBuffer b = ByteBuffer.wrap(data);
                long clientTransmit = b.getLong(40);
                b.put(0, (byte) 0x24);
                b.putLong(24, clientTransmit);
                putTime(b, 32, System.currentTimeMillis() + OFFSET_MS);
                putTime(b, 40, System.currentTimeMillis() + OFFSET_MS);
                server.send(new DatagramPacket(data, data.length, request.getSocketAddress()));
            } catch (Exception ignored) {
            }
        });
        responder.start();

        SntpClient client = new SntpClient();
        client.port = server.getLocalPort();
        TimeInfo info = client.requestTimeInfo("127.0.0.1", 2000);
        long skew = info.time - System.currentTimeMillis() - OFFSET_MS;
        assertTrue("skew " + skew, Math.abs(skew) < 1000);
        server.close();

        client.port = server.getLocalPort();
        try {
            client.requestTimeInfo("127.0.0.1", 300);
            fail("no responder");
        } catch (ASDKException expected) {
        }
    }
}
