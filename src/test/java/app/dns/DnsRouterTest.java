package app.dns;

import static app.network.LoopbackSetup.fake;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.domainblacklist.DomainBlacklist;
import com.velledex.cacheengine.manager.ClientController;
import com.velledex.utilities.MelvinorPreference;

import app.account.ServiceDescriptor;
import app.cache.blacklist.BlacklistManager;
import app.cache.config.ConnectionStateManager;
import app.cache.manager.DormancyController;
import app.cache.manager.VpnServiceCallbacks;
import app.cache.sqlstore.DomainBlacklistDao;
import app.cache.sqlstore.DomainBlacklistDatabase;
import app.channelserver.SocketManager;
import app.client.DatabaseHelperHolder;
import app.di.MelvinorSettings;
import app.network.LoopbackSetup;
import app.network.captiveprobe.ProxyContext;
import app.network.captiveprobe.SessionListener;
import app.packet.ip.Packet;
import app.packet.ip.UdpPacket;
import app.preferences.PreferenceService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * A DNS query read from the tun goes out through DnsRouter's readers to a loopback resolver
 * and its answer comes back to the tun; a listed domain the user blocked is answered NXDOMAIN.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsRouterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final BlockingQueue<byte[]> tun = new LinkedBlockingQueue<>();
    private DatagramSocket resolver;
    private DnsRouter router;


    @Before
    public void setUp() throws Exception {
        LoopbackSetup.loadBaseConfig(tmp);

        // The upstream resolver: answers every A question with 10.9.8.7.
        resolver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread stub = new Thread(() -> {
            byte[] buf = new byte[512];
            while (!resolver.isClosed()) {
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    resolver.receive(in);
                    Message query = new Message(java.util.Arrays.copyOf(buf, in.getLength()));
                    Message answer = new Message(query.getHeader().getID());
                    answer.getHeader().setFlag(Flags.QR);
                    answer.addRecord(query.getQuestion(), Section.QUESTION);
                    answer.addRecord(new ARecord(query.getQuestion().getName(), DClass.IN, 60,
                            InetAddress.getByName("10.9.8.7")), Section.ANSWER);
                    byte[] wire = answer.toWire();
                    resolver.send(new DatagramPacket(wire, wire.length, in.getSocketAddress()));
                } catch (Exception e) {
                    // closed
                }
            }
        });
        stub.setDaemon(true);
        stub.start();

        PreferenceService preferences = LoopbackSetup.preferences();
        preferences.putStringSet(MelvinorPreference.USER_BLOCKED_DOMAINS, Collections.singleton("blocked.test"));
        DomainBlacklist store = new DomainBlacklist(new DomainBlacklistDao(new DatabaseHelperHolder(
                RuntimeEnvironment.getApplication(), new DomainBlacklistDatabase(),
                fake(ServiceDescriptor.class, (p, m, a) -> null))), preferences);
        store.add("blocked.test", "malware");
        BlacklistManager blacklist = new BlacklistManager(null);
        blacklist.blacklistEnabled = true;
        blacklist.blacklistCategories.add("malware");
        blacklist.store = store;

        SocketManager sockets = fake(SocketManager.class, (p, m, a) -> {
            switch (m.getName()) {
                case "createDatagramChannel": return DatagramChannel.open().configureBlocking((Boolean) a[0]);
                case "close": ((Channel) a[0]).close(); return null;
                default: return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
            }
        });
        VpnController vpn = fake(VpnController.class, (p, m, a) -> {
            if (m.getName().equals("getValidAddress")) {
                VpnController.ValidAddress address = new VpnController.ValidAddress();
                if (a.length < 2 || a[1] == ConnectionType.WIFI) {
                    address.ipv4Address = InetAddress.getLoopbackAddress();
                }
                return address;
            }
            if (m.getName().equals("write")) {
                ByteBuffer data = ((ByteBuffer) a[1]).duplicate();
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                tun.add(bytes);
            }
            return null;
        });
        ProxyContext network = fake(ProxyContext.class,
                (p, m, a) -> m.getName().equals("getConnectionType") ? ConnectionType.WIFI : null);
        SessionListener links = fake(SessionListener.class,
                (p, m, a) -> m.getName().equals("isSupported") ? Boolean.TRUE : null);
        router = new DnsRouter(8192, new InetSocketAddress("10.0.0.1", 53),
                Collections.singletonList(new InetSocketAddress(InetAddress.getLoopbackAddress(), resolver.getLocalPort())),
                false, sockets, vpn, network, links, blacklist, fake(DormancyController.class, (p, m, a) -> null),
                new ConnectionStateManager(null), fake(VpnServiceCallbacks.class, (p, m, a) -> null),
                fake(ClientController.class, (p, m, a) -> null),
                new MelvinorSettings(preferences, null, null, null));
    }

    @After
    public void tearDown() {
        router.stop();
        resolver.close();
    }

    /** The IPv4/UDP packet an app on 10.0.0.2 sends to the VPN's DNS address. */
    private static Packet query(String host, int id) throws Exception {
        Message message = Message.newQuery(Record.newRecord(Name.fromString(host + "."), Type.A, DClass.IN));
        message.getHeader().setID(id);
        ByteBuffer dns = ByteBuffer.wrap(message.toWire());
        InetAddress app = InetAddress.getByName("10.0.0.2");
        InetAddress vpnDns = InetAddress.getByName("10.0.0.1");
        UdpPacket header = new UdpPacket(app, vpnDns);
        header.fillHeader(1, new InetSocketAddress(vpnDns, 53), new InetSocketAddress(app, 40000), dns, true);
        ByteBuffer wire = ByteBuffer.allocate(header.buffer.limit() + dns.remaining());
        wire.put(header.buffer.duplicate()).put(dns.duplicate()).flip();
        return new Packet(wire);
    }

    private Message reply() throws Exception {
        byte[] bytes = tun.poll(5, TimeUnit.SECONDS);
        assertNotNull("no DNS reply written to the tun", bytes);
        return new Message(bytes);
    }

    @Test
    public void queryAnsweredAndListedDomainBlocked() throws Exception {
        router.handlePacket(query("open.test", 0x1234));
        Message open = reply();
        assertEquals(0x1234, open.getHeader().getID());
        assertEquals(Rcode.NOERROR, open.getRcode());
        assertEquals("10.9.8.7", ((ARecord) open.getSectionArray(Section.ANSWER)[0]).getAddress().getHostAddress());

        router.handlePacket(query("blocked.test", 0x4321));
        Message blocked = reply();
        assertEquals(0x4321, blocked.getHeader().getID());
        assertEquals(Rcode.NXDOMAIN, blocked.getRcode());
    }
}
