package com.melvinor.welviza.preload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;
import com.velledex.cacheengine.StatisticsProvider;
import com.velledex.cacheengine.app.welviza.WelviZaActivity;
import com.velledex.cacheengine.manager.ProxyManager;
import com.velledex.cacheengine.vpn.VpnSettingsActivity;
import com.velledex.cacheengine.vpn.VpnSimpleWelviZaActivity;
import com.velledex.cacheengine.vpn.VpnWelviZaActivity;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.datausage.DataUsageAggregatorIntermediate;
import com.velledex.utilities.MelvinorPreference;

import app.cache.di.InjectorComponent;
import app.cache.sqlstore.DomainTotalStatisticDao;
import app.daltavel.SavingsFragment;
import app.daltavel.StatisticsFragment;
import app.client.util.ClientUtils;
import app.di.WifiReportUtils;
import app.network.LoopbackSetup;
import app.proxy.usage.RequestStatsReporter;
import app.proxy.usage.ServiceStateTracker;
import usage.stats.SessionStats;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The proxy-mode service, started, runs the app's proxy on loopback; the proxy test that
 * ProxyManager's heartbeat makes (the validate header) is answered by the proxy itself.
 * GETs through it reach the origin (a repeated one comes from the cache), the reporter's statistics
 * pass stores their byte counts, and StatisticsProvider, the home screen and the statistics screen
 * show the savings; the statistics charts end at the figure their axis is scaled to, the
 * savings or (UI_SHOW_SAVERS off) the total bytes; a tapped top saver's daily, weekly and monthly
 * bars add up to its savings.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyModeTest {

    private ServiceController<PreloadCacheService> controller;

    @After
    public void stopService() {
        controller.destroy();
    }

    private void startService() throws InterruptedException {
        controller = Robolectric.buildService(PreloadCacheService.class, new Intent());
        PreloadCacheService service = controller.create().get();
        service.preferenceStore.putBoolean(MelvinorPreference.ENABLED, true);
        controller.startCommand(0, 1);
        for (int i = 0; i < 100 && service.startState != 4; i++) {
            Thread.sleep(100);
        }
        assertEquals(4, service.startState);
    }

    @Test
    public void startedServiceAnswersTheProxyTest() throws Exception {
        startService();
        int port = MoboConfigInstance.get().getGlobal().getProxyPort();
        HttpURLConnection conn = (HttpURLConnection) new URL("http://example.invalid/generate_204")
                .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
        conn.setRequestProperty("X-Mobo-Proxy-Validate", "MARCO");
        assertEquals(200, conn.getResponseCode());
        assertTrue(ClientUtils.isResponseOk(conn));
    }

    /**
     * In proxy mode (a system-app install): Settings' Enabled off disables the proxy (command 2) and
     * the proxy manager's heartbeat stops; on again enables it (504) and the heartbeat runs again.
     */
    @Test
    public void settingsEnabledStopsAndRestartsTheHeartbeat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags |=
                ApplicationInfo.FLAG_SYSTEM;
        startService();
        // the proxy manager the service started, as the system runs it; the start's commands (500) first
        ServiceController<ProxyManager> heartbeat = Robolectric.buildService(ProxyManager.class,
                LoopbackSetup.runCommandBus(app, ProxyManager.class)).create().startCommand(0, 1);
        PreferenceFragment settings = (PreferenceFragment) Robolectric.buildActivity(VpnSettingsActivity.class).setup().get()
                .getFragmentManager().findFragmentByTag("settingsfragment1");
        for (boolean on : new boolean[] {false, true}) {
            shadowOf(app).clearBroadcastIntents();
            settings.findPreference(MelvinorPreference.ENABLED.getKey()).performClick(settings.getPreferenceScreen());
            LoopbackSetup.runCommandBus(app, PreloadCacheService.class);
            int command = on ? 504 : 2;
            assertTrue("command " + command, shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(intent -> intent.getIntExtra("command", 0) == command));
            assertEquals(on, heartbeat.get().running);
        }
        heartbeat.destroy();
    }

    /**
     * GET /x, /x again (from the cache) and /p (no-store) through the started proxy, then the
     * reporter's pass; answers the stored domain_statistic totals.
     */
    private static SessionStats storeTraffic(List<String> received) throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer origin = LoopbackSetup.origin(hits);
        LoopbackSetup.LocalProxy proxy = new LoopbackSetup.LocalProxy();
        proxy.port = MoboConfigInstance.get().getGlobal().getProxyPort();
        try {
            for (String path : new String[] {"/x", "/x", "/p"}) {
                received.add(proxy.get(origin, path));
            }
        } finally {
            origin.stop(0);
        }
        assertEquals("the repeated GET is served from the cache", 2, hits.get());
        InjectorComponent graph = (InjectorComponent) ((PreloadApplication) RuntimeEnvironment.getApplication()).component;
        ServiceStateTracker tracker = (ServiceStateTracker) graph.statHandlerProvider.get();
        for (int i = 0; i < 100 && tracker.pendingCount < 3; i++) {
            Thread.sleep(50); // a request is recorded once its handler is recycled
        }
        ((RequestStatsReporter) tracker.getReporter()).reportStatistics();
        DomainTotalStatisticDao domains = (DomainTotalStatisticDao) graph.DataUsageDataSourceFactoryProvider.get().getDomainStatistics();
        domains.openDatabase();
        SessionStats total = new SessionStats();
        for (int i = 0; i < 100 && total.requestsTotal < 3; i++) {
            Thread.sleep(100);
            total = new SessionStats();
            for (SessionStats row : domains.getAll()) {
                total.requestsTotal += row.requestsTotal;
                total.requestsServedFromCache += row.requestsServedFromCache;
                total.bytesInTotal += row.bytesInTotal;
                total.bytesInFromCache += row.bytesInFromCache;
                total.bytesOutTotal += row.bytesOutTotal;
                total.bytesOutFromCache += row.bytesOutFromCache;
                total.durationMillis += row.durationMillis;
            }
        }
        while (DataUsageAggregatorIntermediate.INSTANCE.isAggregating.get()) {
            Thread.sleep(50); // the rest of the pass: the user_statistics rows
        }
        return total;
    }

    @Test
    public void proxiedGetsAreStoredWithTheirSizes() throws Exception {
        startService();
        List<String> received = new ArrayList<>();
        SessionStats stored = storeTraffic(received);
        assertEquals(3, stored.requestsTotal);
        assertEquals(1, stored.requestsServedFromCache);
        assertEquals(received.get(0).length() + received.get(1).length() + received.get(2).length(), stored.bytesInTotal);
        assertEquals(received.get(1).length(), stored.bytesInFromCache);
        assertTrue("request times, not clock times", stored.durationMillis >= 0 && stored.durationMillis < 60000);

        String authority = "com.melvinor.boost.valrovo.StatisticsProvider";
        Robolectric.setupContentProvider(StatisticsProvider.class, authority);
        for (String period : new String[] {"daily", "weekly", "monthly"}) {
            try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                    .query(Uri.parse("content://" + authority + "/" + period), null, null, null, null)) {
                assertTrue(period, cursor.moveToFirst());
                assertEquals(stored.bytesInFromCache + stored.bytesOutFromCache, cursor.getLong(cursor.getColumnIndexOrThrow("saving")));
                assertEquals(stored.bytesInTotal + stored.bytesOutTotal, cursor.getLong(cursor.getColumnIndexOrThrow("total_traffic")));
            }
        }
    }

    @Test
    public void screensShowTheStoredSavings() throws Exception {
        startService();
        SessionStats stored = storeTraffic(new ArrayList<>());
        long saved = stored.bytesInFromCache + stored.bytesOutFromCache;
        assertTrue(texts(Robolectric.buildActivity(VpnSimpleWelviZaActivity.class).setup().get(),
                WifiReportUtils.formatBytes(saved) + " saved"));
        Activity statistics = Robolectric.buildActivity(VpnWelviZaActivity.class).setup().get();
        assertTrue(texts(statistics, WelviZaActivity.readableBytes(saved, new DecimalFormat("0.00"), true) + " SAVED"));
        assertTrue("the top saver", texts(statistics, "TESTBROWSER"));
        chartsEndAt(saved, statistics);
        Set<Class<?>> details = new HashSet<>();
        for (int tab = 0; tab < 3; tab++) {
            details.add(barsAddUpTo(saved, chartsEndAt(saved, Robolectric.buildActivity(VpnWelviZaActivity.class).setup().get()).get(tab)));
        }
        assertEquals("the daily, weekly and monthly detail screens", 3, details.size());
        controller.get().preferenceStore.putBoolean(MelvinorPreference.UI_SHOW_SAVERS, false);
        chartsEndAt(stored.bytesInTotal + stored.bytesOutTotal, Robolectric.buildActivity(VpnWelviZaActivity.class).setup().get());
    }

    /** Tapping the chart's top saver opens its detail screen, whose bars, once drawn, add up to saved. */
    private static Class<?> barsAddUpTo(long saved, StatisticsFragment chart) throws InterruptedException {
        FragmentActivity screen = chart.requireActivity();
        chart.topSaversList.performItemClick(chart.topSaversList.getChildAt(0), 0, 0);
        SavingsFragment detail = null;
        for (int i = 0; i < 50 && (detail == null || detail.barView == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            for (Fragment page : screen.getSupportFragmentManager().getFragments())
                if (page instanceof SavingsFragment)
                    detail = (SavingsFragment) page;
        }
        double bars = 0;
        for (int i = 0; i < detail.series.getItemCount(); i++)
            bars += detail.series.getY(i);
        assertEquals(detail.getClass().getSimpleName(), saved, bars, 0.0);
        return detail.getClass();
    }

    /** Each statistics chart on the screen, once drawn, ends at the figure its axis is scaled to. */
    private static List<StatisticsFragment> chartsEndAt(long figure, Activity activity) throws InterruptedException {
        List<StatisticsFragment> charts = new ArrayList<>();
        for (Fragment page : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (page instanceof StatisticsFragment)
                charts.add((StatisticsFragment) page);
        assertEquals("the Weekly, Monthly and All pages", 3, charts.size());
        for (StatisticsFragment chart : charts) {
            for (int i = 0; i < 50 && chart.chartView == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            XYSeries top = chart.seriesList.get(0);
            assertEquals(chart.getClass().getSimpleName(), figure, top.getY(top.getItemCount() - 1), 0.0);
        }
        return charts;
    }

    /** Whether a text on the activity's screen holds part, once its loaders are done. */
    private static boolean texts(Activity activity, String part) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<View> views = new ArrayList<>();
            views.add(activity.getWindow().getDecorView());
            for (int v = 0; v < views.size(); v++) {
                if (views.get(v) instanceof TextView && ((TextView) views.get(v)).getText().toString().contains(part))
                    return true;
                for (int c = 0; views.get(v) instanceof ViewGroup && c < ((ViewGroup) views.get(v)).getChildCount(); c++)
                    views.add(((ViewGroup) views.get(v)).getChildAt(c));
            }
            Thread.sleep(100);
        }
        return false;
    }
}
