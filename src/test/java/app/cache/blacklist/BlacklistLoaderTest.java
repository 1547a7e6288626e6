package app.cache.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.velledex.agent.messaging.model.AgentConfig;
import com.velledex.agent.messaging.model.AgentPluginSetting;
import com.velledex.agent.messaging.model.AgentUtilTask;
import com.velledex.cache.domainblacklist.DomainBlacklist;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.app.blacklist.VpnDomainBlacklistDialogActivity;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.MelvinorPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import agent.commands.AgentTaskProcessor;
import agent.commands.TaskAgent;
import app.cache.di.InjectorComponent;
import app.cache.sqlstore.DomainBlacklistDao;
import app.cache.sqlstore.DomainBlacklistDatabase;
import app.cache.sqlstore.StatisticsStoreTest;
import app.client.DatabaseHelperHolder;
import app.di.PackageUidResolver;
import app.extras.GsonJsonParser;
import app.network.LoopbackSetup;
import app.preferences.PreferenceService;
import datausage.store.BlacklistDao;
import standin.UpdateServerStandIn;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BlacklistLoaderTest {

    /**
     * A downloaded list's "+ category,domain" lines go into the blacklist store, a "-" line takes
     * one out again, and the manager then blocks only the listed host.
     */
    @Test
    public void listAppliedAndListedHostBlocked() throws Exception {
        DatabaseHelperHolder holder = new DatabaseHelperHolder(RuntimeEnvironment.getApplication(),
                new DomainBlacklistDatabase(), StatisticsStoreTest.errorSink());
        // The user's blocked-domain set, the only preference the store reads and writes here.
        final Map<Object, Object> prefs = new HashMap<>();
        PreferenceService preferences = (PreferenceService) Proxy.newProxyInstance(
                PreferenceService.class.getClassLoader(), new Class<?>[] {PreferenceService.class},
                (proxy, method, args) -> method.getName().equals("putStringSet") ? prefs.put(args[0], args[1]) != null
                        : method.getName().equals("getStringSet") ? prefs.getOrDefault(args[0], new HashSet<String>()) : null);
        BlacklistDao store = new DomainBlacklist(new DomainBlacklistDao(holder), preferences);

        File list = File.createTempFile("blacklist", ".txt");
        try (FileWriter writer = new FileWriter(list)) {
            writer.write("# list v1\n+ malware,bad.example.com\n+ malware,gone.example.com\n"
                    + "- malware,gone.example.com\nnot a rule\n");
        }
        new BlacklistLoader(new OffsetTracker(store), store).processFile(list);

        BlacklistManager manager = new BlacklistManager(null);
        manager.blacklistCategories.add("malware");
        manager.store = store;
        assertTrue(manager.shouldBlock("bad.example.com", false));
        assertFalse(manager.shouldBlock("gone.example.com", false));
        assertFalse(manager.shouldBlock("good.example.com", false));
        assertFalse("a processed list is deleted", list.exists());
    }

    /**
     * The console's BLACKLIST_FILENAMES task names a list on the download server; the app's
     * updater downloads and applies it, the newly listed domain is then blocked, and the
     * blocked-site screen opens for it with its category.
     */
    @Test
    public void consoleTaskDownloadsListAndNewDomainIsBlocked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UpdateServerStandIn server = new UpdateServerStandIn(0);
        server.publish("blacklists", "1", "malware.txt", "+ malware,newly.example.com\n".getBytes(StandardCharsets.UTF_8));
        InjectorComponent graph = (InjectorComponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(app).getComponent();
        BlacklistUpdater updater = (BlacklistUpdater) graph.DomainBlacklistUpdaterProvider.get();

        AgentPluginSetting setting = new AgentPluginSetting();
        setting.setTaskType("BLACKLIST_FILENAMES");
        setting.setPropertyMap(Collections.<String, Object>singletonMap("BLACKLIST_FILENAMES",
                "[\"" + server.baseUrl() + "blacklists/malware.txt\"]"));
        AgentUtilTask task = new AgentUtilTask();
        task.setTaskEnum("agentUtil");
        task.setAgentPluginSettingList(Collections.singletonList(setting));
        new AgentTaskProcessor(LoopbackSetup.fake(TaskAgent.class, (p, m, a) -> null), new AgentConfig(), null,
                new Preferences(), null, null, null, updater, new GsonJsonParser(), null).processTask(task, null);
        updater.executor.shutdown();
        assertTrue(updater.executor.awaitTermination(20, TimeUnit.SECONDS));
        server.close();

        PreferenceService prefs = graph.provideMoboSharedPrefsProvider.get();
        prefs.putBoolean(MelvinorPreference.BLACKLIST_ENABLED, true);
        BlacklistManager manager = new BlacklistManager(new PackageUidResolver(app.getPackageManager()));
        manager.applyConfig(prefs, MoboConfigInstance.get(), graph.DomainBlacklistProvider.get());
        assertTrue(manager.shouldBlock("newly.example.com", false));
        assertFalse(manager.shouldBlock("other.example.com", false));

        graph.ProxyPlatformApiProvider.get().putSetting("newly.example.com", null);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(VpnDomainBlacklistDialogActivity.class.getName(), screen.getComponent().getClassName());
        Robolectric.buildActivity(VpnDomainBlacklistDialogActivity.class, screen).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains("newly.example.com") && text.contains("Malware"));
    }
}
