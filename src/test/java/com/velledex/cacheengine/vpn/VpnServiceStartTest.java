package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.telephony.TelephonyManager;

import com.melvinor.welviza.preload.PreloadVpnService;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.app.blacklist.VpnDomainBlacklistDialogActivity;
import com.velledex.cacheengine.manager.BaseServiceManagerState;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.util.ConnectivityJob;
import com.velledex.util.ConnectivityPoller;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.WifiSecuritySubType;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiInfo;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import app.di.AppSubcomponent;
import app.network.LoopbackSetup;
import app.preferences.ConnectionInfo;
import app.preferences.PreferenceService;

/**
 * Up to the licence: the VPN service, started enabled with command 111 before its licence status
 * is known, goes to the foreground with its notification and starts the engine (state 3); it builds
 * no tunnel, and once the console agent is registered it stops, to be restarted with the licence
 * status known (only a licensed service type runs the engine's start and the tunnel; the licence
 * server here always refuses). With a licence the test stores, the licensed type builds the tunnel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnServiceStartTest.ShadowTunBuilder.class, VpnServiceStartTest.ShadowProtect.class,
        VpnServiceStartTest.ShadowVpnHelper.class})
public class VpnServiceStartTest {

    /** The framework's Builder parses addresses with Android's libcore and opens the device: here a file. */
    @Implements(VpnService.Builder.class)
    public static class ShadowTunBuilder {
        static File tun;
        @RealObject VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** Robolectric shadows protect(Socket) only; a datagram socket is protected the same way. */
    @Implements(VpnService.class)
    public static class ShadowProtect extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    /** The tun poll needs Android's libcore (robolectric.properties instruments VPNHelper): ready once. */
    @Implements(VPNHelper.class)
    public static class ShadowVpnHelper {
        static volatile boolean ready = true;

        @Implementation
        protected static synchronized int isReadable(int fd) throws InterruptedException {
            Thread.sleep(10);
            boolean was = ready;
            ready = false;
            return was ? 1 : 0;
        }
    }

    private static PreloadVpnService start(ServiceController<PreloadVpnService> controller) {
        PreloadVpnService service = controller.create().get();
        service.moboSharedPrefs.putBoolean(MelvinorPreference.ENABLED, true);
        service.moboSharedPrefs.putBoolean(MelvinorPreference.HASVPN, true);
        controller.startCommand(0, 1);
        return service;
    }

    @Test
    public void serviceWithUnknownLicenceWaitsInTheForegroundForRegistration() throws Exception {
        ServiceController<PreloadVpnService> controller = Robolectric.buildService(PreloadVpnService.class,
                new Intent().putExtra("command", 111));
        PreloadVpnService service = start(controller);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue(notification.icon != 0);
        for (int i = 0; i < 100 && service.serviceManagerState.getStatus() < 3; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(service.serviceManagerState.getStatus() >= 3);
        // The running notice that turning the notification icon back on shows can't be swiped away.
        service.moboSharedPrefs.putBoolean(MelvinorPreference.GUI_NOTIFICATION_ICON_SHOW, false);
        service.moboSharedPrefs.putBoolean(MelvinorPreference.GUI_NOTIFICATION_ICON_SHOW, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1).flags
                & Notification.FLAG_NO_CLEAR) != 0);

        service.moboSharedPrefs.putString(MelvinorPreference.MMC_AGENT_GUID, "1234");
        for (int i = 0; i < 50 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.scheduler);
        assertNull(service.mInterface);
        controller.destroy();
    }

    /**
     * With the licence the test stores, the licensed type builds the tunnel, a TCP SYN gets its
     * SYN+ACK, UDP datagrams from two source ports get their answers on their own ports, the
     * notification names the network, a GET whose origin closes gets its answer and a FIN, and Safe Web
     * turned on from its screen has a listed domain answered NXDOMAIN once the user blocks it. Then the
     * home switch stops the service and starts it again, and an app in the foreground pauses the tunnel.
     */
    @Test
    public void licensedServiceBuildsTheTunnelAndAnswersASyn() throws Exception {
        PreferenceService prefs = ((AppSubcomponent) MelvinorContextRegistry.INSTANCE
                .getMelvinorContext(RuntimeEnvironment.getApplication()).getComponent()).getPreferenceService();
        prefs.putBoolean(MelvinorPreference.LICENSE_ACTIVE, true);
        prefs.putBoolean(MelvinorPreference.BLACKLIST_ENABLED, false); // Safe Web off, to be turned on below
        // The MTU the service stores on its first start: a changed MTU restarts the running tunnel (command 115).
        prefs.putString(MelvinorPreference.VPN_MTU, "8192");
        ShadowTunBuilder.tun = File.createTempFile("tun", null);
        // a TCP SYN from 10.8.0.1:40000 to 127.0.0.1:80
        Files.write(ShadowTunBuilder.tun.toPath(), tcp(40000, 80, 1, 0, 2, new byte[0]));
        // The tunnel is built only on a network with a routable address of this machine.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(network, capabilities);
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addLinkAddress(new LinkAddress(hostAddress(), 24));
        shadowOf(cm).setLinkProperties(network, linkProperties);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setNetworkOperatorName("Loopback Mobile");

        ServiceController<PreloadVpnService> controller = Robolectric.buildService(PreloadVpnService.class,
                new Intent().putExtra("command", 111));
        PreloadVpnService service = start(controller);
        assertTrue(service.myServiceType instanceof BaseVpnCacheService.MoboForegroundServiceType);
        // the engine's start first waits up to 10 s for the console's registration (no console runs here)
        for (int i = 0; i < 300 && ShadowTunBuilder.tun.length() <= 40; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(service.mInterface);
        assertNotNull(service.pManager.ipv4Handlers.get(40000));
        assertEquals(0x12, Files.readAllBytes(ShadowTunBuilder.tun.toPath())[40 + 33]);

        // UDP from two source ports to one loopback server: each answer comes back to its own port.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            for (int sourcePort : new int[] {40001, 40002}) {
                ByteBuffer answer = ByteBuffer.wrap(udpRoundTrip(server, sourcePort));
                assertEquals(17, answer.get(9));
                assertEquals(server.getLocalPort(), answer.getShort(20) & 0xffff);
                assertEquals(sourcePort, answer.getShort(22) & 0xffff);
            }
        }

        // The services' notification names the network the tunnel runs on: the carrier's.
        assertEquals("Loopback Mobile is now OPTIMIZED by ValroVo.", shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class)).getNotification(1).extras.getString(Notification.EXTRA_TEXT));

        // A GET to a loopback origin that answers and closes: the answer and a FIN come back, and
        // the channel server's worker goes idle.
        try (ServerSocket origin = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = origin.accept()) {
                    socket.getInputStream().read(new byte[512]);
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nhi".getBytes());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).start();
            int port = origin.getLocalPort();
            long seq = tcpRoundTrip(tcp(40003, port, 1, 0, 2, new byte[0]), 0x12).getInt(24) + 1L;
            tcpRoundTrip(tcp(40003, port, 2, seq, 0x10, new byte[0]), 0x10);
            String answer = new String(tcpRoundTrip(tcp(40003, port, 2, seq, 0x18,
                    "GET / HTTP/1.1\r\nHost: origin\r\n\r\n".getBytes()), 0x11).array(), "ISO-8859-1");
            assertTrue(answer, answer.contains("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nhi"));
        }
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long worker = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("ChannelServerWorker-0")).findFirst().get().getId();
        long cpu = threads.getThreadCpuTime(worker);
        Thread.sleep(1000);
        assertTrue(threads.getThreadCpuTime(worker) - cpu < 200_000_000L);

        // With the tunnel running: Safe Web, turned on from its screen, holds a listed domain's answer for
        // the blocked-site screen, whose block button has it answered NXDOMAIN (a resolver on DNS port 5353).
        service.domainBlacklist.add("blocked.test", "malware");
        MoboConfigInstance.get().getGlobal().getBlacklistConfig().setAvailable(true);
        Robolectric.buildActivity(VpnSimpleSafeWebActivity.class).setup().get().onOffButton.performClick();
        try (DatagramSocket resolver = new DatagramSocket(5353, InetAddress.getLoopbackAddress())) {
            resolver.setSoTimeout(10000);
            DatagramPacket query = new DatagramPacket(new byte[512], 512);
            byte[] packet = udp(40004, 5353, Message.newQuery(Record.newRecord(Name.fromString("blocked.test."),
                    Type.A, DClass.IN)).toWire());
            long end = ShadowTunBuilder.tun.length() + packet.length;
            Files.write(ShadowTunBuilder.tun.toPath(), packet, StandardOpenOption.APPEND);
            ShadowVpnHelper.ready = true;
            resolver.receive(query);
            Message answer = new Message(Arrays.copyOf(query.getData(), query.getLength()));
            answer.getHeader().setFlag(Flags.QR);
            answer.addRecord(new ARecord(answer.getQuestion().getName(), DClass.IN, 60, InetAddress.getLoopbackAddress()),
                    Section.ANSWER);
            resolver.send(new DatagramPacket(answer.toWire(), answer.toWire().length, query.getSocketAddress()));
            String dialogClass = VpnDomainBlacklistDialogActivity.class.getName();
            Intent screen = null;
            for (int i = 0; i < 100 && (screen == null || !screen.getComponent().getClassName().equals(dialogClass)); i++) {
                Thread.sleep(100);
                screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            assertEquals(dialogClass, screen == null ? null : screen.getComponent().getClassName());
            Robolectric.buildActivity(VpnDomainBlacklistDialogActivity.class, screen).setup();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 100 && ShadowTunBuilder.tun.length() <= end; i++) {
                Thread.sleep(100);
            }
            byte[] tun = Files.readAllBytes(ShadowTunBuilder.tun.toPath());
            assertEquals(Rcode.NXDOMAIN, new Message(Arrays.copyOfRange(tun, (int) end + 28, tun.length)).getRcode());
        }
        ConnectivityPoller.registered = Boolean.FALSE; // as the connectivity job (not run here) sets it

        // The home switch (a partner YAML shows it) off stops the VPN service (112): the tunnel closes,
        // the service stops itself and the system destroys it with its notification. The start's commands
        // (500 first) reach the manager once the home screen has found no VPN consent (HASVPN false).
        Application app = RuntimeEnvironment.getApplication();
        LoopbackSetup.partnerYaml("global:\n  toggleEnabledUIConfig:\n    show: true\n    labelOn: Running\n    labelOff: Stopped\n");
        MoboConfigInstance.reload();
        VpnSimpleWelviZaActivity home = Robolectric.buildActivity(VpnSimpleWelviZaActivity.class).setup().get();
        LoopbackSetup.runCommandBus(app, PreloadVpnService.class);
        home.ui.toggleEnabledSwitch.performClick();
        LoopbackSetup.runCommandBus(app, PreloadVpnService.class);
        awaitTunnel(service, false);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(service.serviceManagerState.getStatus() < 4);
        controller.destroy();
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));

        // On again, the app starts the service, which builds the tunnel again. The home screen asked the
        // (refusing) licence server, so the test stores the licence again.
        for (int i = 0; i < 100 && prefs.getBoolean(MelvinorPreference.LICENSE_ACTIVE); i++) {
            Thread.sleep(100);
        }
        prefs.putBoolean(MelvinorPreference.LICENSE_ACTIVE, true);
        ShadowVpnService.setPrepareResult(null); // the user allowed the VPN
        ShadowTunBuilder.tun = File.createTempFile("tun", null);
        home.ui.toggleEnabledSwitch.performClick();
        controller = Robolectric.buildService(PreloadVpnService.class, LoopbackSetup.runCommandBus(app, PreloadVpnService.class));
        service = controller.create().get();
        controller.startCommand(0, 2);
        awaitTunnel(service, true);

        // An app in the foreground pauses the tunnel (113; 116 without an app changes nothing), 117
        // resumes it (114) and a datagram is answered again.
        shadowOf(app).clearBroadcastIntents();
        for (String pauseApp : new String[] {null, "com.example.game"}) {
            app.sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 116)
                    .putExtra("string", pauseApp));
            LoopbackSetup.runCommandBus(app, PreloadVpnService.class);
        }
        awaitTunnel(service, false);
        assertEquals(1, Arrays.stream(shadowOf(app).getBroadcastIntents().toArray(new Intent[0]))
                .filter(intent -> intent.getIntExtra("command", 0) == 113).count());
        ShadowTunBuilder.tun = File.createTempFile("tun", null);
        app.sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 117));
        LoopbackSetup.runCommandBus(app, PreloadVpnService.class);
        assertNotNull(command(app, 114));
        awaitTunnel(service, true);
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            assertEquals(40005, ByteBuffer.wrap(udpRoundTrip(server, 40005)).getShort(22) & 0xffff);
        }
        MoboConfigInstance.config = null; // the partner YAML's config goes
        controller.destroy();
    }

    /** Waits up to 30 s for the service's tunnel to be up, or closed. */
    private static void awaitTunnel(PreloadVpnService service, boolean up) throws InterruptedException {
        for (int i = 0; i < 300 && (service.mInterface != null) != up; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(up, service.mInterface != null);
    }

    /** A TCP segment from 10.8.0.1:sourcePort to 127.0.0.1:destPort. */
    private static byte[] tcp(int sourcePort, int destPort, long seq, long ack, int flags, byte[] payload) {
        ByteBuffer packet = ByteBuffer.allocate(40 + payload.length).putShort((short) 0x4500)
                .putShort((short) (40 + payload.length)).put(new byte[] {0, 1, 0x40, 0, 64, 6, 0, 0, 10, 8, 0, 1,
                        127, 0, 0, 1});
        packet.putShort((short) sourcePort).putShort((short) destPort).putInt((int) seq).putInt((int) ack)
                .put((byte) 0x50).put((byte) flags).putShort((short) -1).putInt(0).put(payload);
        return packet.array();
    }

    /**
     * Writes a packet into the tun and hands back what the service writes after it, once that holds
     * a segment with all the given TCP flags.
     */
    private static ByteBuffer tcpRoundTrip(byte[] packet, int flags) throws Exception {
        int end = (int) ShadowTunBuilder.tun.length() + packet.length;
        Files.write(ShadowTunBuilder.tun.toPath(), packet, StandardOpenOption.APPEND);
        ShadowVpnHelper.ready = true;
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            byte[] tun = Files.readAllBytes(ShadowTunBuilder.tun.toPath());
            ByteBuffer written = ByteBuffer.wrap(Arrays.copyOfRange(tun, end, tun.length));
            for (int at = 0; at + 40 <= written.limit(); at += written.getShort(at + 2)) {
                if ((written.get(at + 33) & flags) == flags) {
                    return written;
                }
            }
        }
        throw new AssertionError("no segment with flags " + flags);
    }

    /**
     * With the licensed service running at the default optimization level, Wi-Fi joins reach
     * the manager state as a device reports them: the system runs the connectivity job the service
     * scheduled, its network callback goes through ConnectivityPoller to the command bus's intent
     * service. With Secure Wi-Fi off an open network is left alone; turning it on (the preference
     * relay) protects that network (command 300), the protection ends on a WPA2 join, read as WPA2
     * (command 301), and the next open join is protected again.
     */
    @Test
    public void wifiJoinsReachSecureWifiWithTheirSecurity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceService prefs = ((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(app)
                .getComponent()).getPreferenceService();
        prefs.putBoolean(MelvinorPreference.LICENSE_ACTIVE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ServiceController<PreloadVpnService> controller = Robolectric.buildService(PreloadVpnService.class,
                new Intent().putExtra("command", 111));
        PreloadVpnService service = start(controller);
        for (int i = 0; i < 100 && service.serviceManagerState.getStatus() < 3; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
        assertEquals(ConnectivityJob.class.getName(), job.getService().getClassName());
        // a device's JobScheduler runs only a job service declared with this permission
        assertEquals(Manifest.permission.BIND_JOB_SERVICE,
                app.getPackageManager().getServiceInfo(job.getService(), 0).permission);
        ConnectivityJob connectivityJob = Robolectric.buildService(ConnectivityJob.class).create().get();
        connectivityJob.onStartJob(null);
        assertEquals(Boolean.TRUE, ConnectivityPoller.registered);

        joinWifi(app, "CafeFree", "02:00:00:00:00:02");
        assertNull(command(app, 300));
        assertNull(command(app, 301));
        // turning Secure Wi-Fi on protects the open network the device is on
        prefs.putBoolean(MelvinorPreference.WIFI_PRIVACY, true);
        assertEquals(WifiSecuritySubType.OPEN.toString(), command(app, 300).getStringExtra("string"));
        assertNull(command(app, 301));
        joinWifi(app, "HomeNet", "02:00:00:00:00:01");
        ConnectionInfo info = ((BaseServiceManagerState) service.serviceManagerState).connectionStateManager
                .getCurrentConnectionInfo();
        assertEquals("WPA2", info.securityType);
        assertNotNull(command(app, 301));
        shadowOf(app).clearBroadcastIntents();
        joinWifi(app, "CafeFree", "02:00:00:00:00:02");
        assertEquals(WifiSecuritySubType.OPEN.toString(), command(app, 300).getStringExtra("string"));
        connectivityJob.onStopJob(null);
        controller.destroy();
    }

    /** The device joins a Wi-Fi: scan results, then the default network's callback; the intent services run. */
    private static void joinWifi(Application app, String ssid, String bssid) {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Arrays.asList(scanResult("HomeNet", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]"),
                scanResult("CafeFree", "02:00:00:00:00:02", "[ESS]")));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(ssid.length());
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).addNetwork(network, networkInfo);
        shadowOf(cm).setActiveNetworkInfo(networkInfo);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        LoopbackSetup.runCommandBus(app, ConnectivityJob.class);
    }

    private static ScanResult scanResult(String ssid, String bssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        return result;
    }

    /** The ACTION_COMMAND broadcast with this command, or null; read from a copy, as the service's threads may broadcast meanwhile. */
    private static Intent command(Application app, int command) {
        for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if ("com.velledex.cacheengine.ACTION_COMMAND".equals(intent.getAction())
                    && intent.getIntExtra("command", -1) == command) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Writes a datagram from 10.8.0.1:sourcePort to the server into the tun, has the server echo
     * what reaches it, and hands back what the service writes into the tun after the datagram.
     */
    private static byte[] udpRoundTrip(DatagramSocket server, int sourcePort) throws Exception {
        long end = ShadowTunBuilder.tun.length() + 31;
        Files.write(ShadowTunBuilder.tun.toPath(), udp(sourcePort, server.getLocalPort(), new byte[] {1, 2, 3}),
                StandardOpenOption.APPEND);
        ShadowVpnHelper.ready = true;
        DatagramPacket datagram = new DatagramPacket(new byte[64], 64);
        server.receive(datagram);
        server.send(datagram);
        for (int i = 0; i < 100 && ShadowTunBuilder.tun.length() <= end; i++) {
            Thread.sleep(100);
        }
        byte[] tun = Files.readAllBytes(ShadowTunBuilder.tun.toPath());
        return Arrays.copyOfRange(tun, (int) end, tun.length);
    }

    /** A UDP datagram from 10.8.0.1:sourcePort to 127.0.0.1:destPort. */
    private static byte[] udp(int sourcePort, int destPort, byte[] payload) {
        ByteBuffer packet = ByteBuffer.allocate(28 + payload.length).put(new byte[] {0x45, 0})
                .putShort((short) (28 + payload.length)).put(new byte[] {0, 1, 0x40, 0, 64, 17, 0, 0, 10, 8, 0, 1,
                        127, 0, 0, 1});
        packet.putShort((short) sourcePort).putShort((short) destPort).putShort((short) (8 + payload.length))
                .putShort((short) 0).put(payload);
        return packet.array();
    }

    private static InetAddress hostAddress() throws Exception {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address;
                }
            }
        }
        throw new AssertionError("no network address on this machine");
    }
}
