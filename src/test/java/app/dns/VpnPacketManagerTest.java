package app.dns;

import static app.network.LoopbackSetup.fake;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.net.packets.TCPPacket;
import com.velledex.vpnserver.TCPHandler;

import app.cache.manager.VpnServiceCallbacks;
import app.channelserver.ServerContext;
import app.channelserver.SocketManager;
import app.network.LoopbackSetup;
import app.network.captiveprobe.BufferChunk;
import app.network.captiveprobe.CacheMarker;
import app.network.captiveprobe.ProxyContext;
import app.network.captiveprobe.RouterListener;
import app.network.captiveprobe.SessionListener;
import app.packet.ip.IpPacket;
import app.preferences.PreferenceService;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * TCP handling: a SYN read from the tun opens a TCPHandler for its port, which answers
 * SYN|ACK (ack = ISN + 1) from the remote end back into the tun.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnPacketManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void synFromTunIsAnsweredBySynAck() throws Exception {
        LoopbackSetup.loadBaseConfig(tmp);
        PreferenceService prefs = LoopbackSetup.preferences();
        List<ByteBuffer> tun = new ArrayList<>();
        ProxyContext host = fake(ProxyContext.class, (p, m, a) -> m.getName().equals("getConnectionType")
                ? ConnectionType.WIFI : m.getName().equals("getDispatcher") ? prefs : null);
        VpnController writer = fake(VpnController.class, (p, m, a) -> {
            if (m.getName().equals("write")) tun.add(((IpPacket) a[0]).buffer.duplicate());
            return null;
        });
        VpnPacketManagerImpl manager = new VpnPacketManagerImpl(fake(SocketManager.class, (p, m, a) -> null), host,
                writer, fake(RouterListener.class, (p, m, a) -> null), fake(ServerContext.class, (p, m, a) -> null),
                fake(CacheMarker.class, (p, m, a) -> null), MoboConfigInstance.get().getGlobal(),
                fake(SessionListener.class, (p, m, a) -> null), fake(VpnServiceCallbacks.class, (p, m, a) -> null));

        // 10.0.0.2:40000 -> 93.184.216.34:80, SYN, seq 1000
        BufferChunk chunk = new BufferChunk(0, 64);
        ByteBuffer b = chunk.buffer;
        b.put(0, (byte) 0x45).putShort(2, (short) 40).put(8, (byte) 64).put(9, (byte) 6);
        b.put(12, (byte) 10).put(15, (byte) 2);
        b.put(16, (byte) 93).put(17, (byte) 184).put(18, (byte) 216).put(19, (byte) 34);
        b.putShort(20, (short) 40000).putShort(22, (short) 80).putInt(24, 1000);
        b.put(32, (byte) 0x50).put(33, (byte) 0x02).putShort(34, (short) 65535);
        b.limit(40);
        manager.onPacket(chunk);

        TCPHandler handler = manager.ipv4Handlers.get(40000);
        assertNotNull(handler);
        assertEquals(TCPPacket.ConnectionStateType.SYN_RECEIVED, handler.state);
        assertEquals(1, tun.size());
        ByteBuffer out = tun.get(0);
        int off = (out.get(0) & 0xf) * 4;
        assertEquals(80, out.getShort(off) & 0xffff);
        assertEquals(40000, out.getShort(off + 2) & 0xffff);
        assertEquals(1001, out.getInt(off + 8));
        assertEquals(0x12, out.get(off + 13));
    }
}
