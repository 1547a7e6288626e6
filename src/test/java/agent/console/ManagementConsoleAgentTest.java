package agent.console;

import app.network.LoopbackSetup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velledex.agent.messaging.MoboPostLogType;
import com.velledex.agent.messaging.model.AgentMessage;
import com.velledex.agent.messaging.model.AgentPluginSetting;
import com.velledex.agent.messaging.model.AgentTask;
import com.velledex.agent.messaging.model.AgentUtilTask;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.common.manager.statistics.AccountStat;
import com.velledex.common.manager.statistics.PageStat;
import com.velledex.common.manager.statistics.Statistic;
import com.velledex.common.manager.statistics.StatisticResult;
import com.velledex.common.objectstore.ObjectStoreManager;
import com.velledex.common.objectstore.OdbMainInstance;
import com.velledex.manager.statistics.StatisticsSummarizer;
import com.velledex.utilities.MelvinorPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;
import app.agent.TelephonyDeviceInfo;
import app.di.SubscriptionBus;
import app.extras.GsonJsonParser;
import app.lifecycle.ProblemReportCollector;
import app.preferences.PreferenceService;
import app.preferences.WallClock;
import standin.ManagementConsoleStandIn;
import standin.ProblemReportStandIn;

/**
 * The MMC agent against the stand-in console: check-in, two tasks applied, their results and the
 * statistics posted, the FCM token sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagementConsoleAgentTest {

    ManagementConsoleStandIn console;
    ProblemReportStandIn reportServer;
    ObjectStoreManager storage;

    @After
    public void tearDown() throws Exception {
        console.close();
        reportServer.close();
        storage.deinitialize();
        MoboConfigInstance.config = null;
    }

    static AgentPluginSetting setting(String taskType, String key, String value) {
        AgentPluginSetting setting = new AgentPluginSetting();
        setting.setTaskType(taskType);
        Map<String, Object> properties = new HashMap<>();
        properties.put(key, value);
        setting.setPropertyMap(properties);
        return setting;
    }

    @Test
    public void agentChecksInRunsTasksAndPostsResults() throws Exception {
        console = new ManagementConsoleStandIn(0, "agent-17");
        GlobalConfig global = LoopbackSetup.consoleConfig(console.getPort());

        Context context = RuntimeEnvironment.getApplication();
        PreferenceService preferences = LoopbackSetup.preferences();
        preferences.putString(MelvinorPreference.MMC_ADDRESS, "127.0.0.1");
        reportServer = new ProblemReportStandIn(0);
        preferences.putString(MelvinorPreference.ADMIN_URL, "127.0.0.1:" + reportServer.getPort());
        OdbMainInstance.setPath(new File(context.getFilesDir(), "agent.odb").getPath());
        storage = new ObjectStoreManager();
        storage.initialize(false, true, global);
        PreferencesManager preferencesManager = storage.getPreferencesManager();
        AccountManager accounts = storage.getAccountManager();
        TelephonyDeviceInfo device = (TelephonyDeviceInfo) Proxy.newProxyInstance(TelephonyDeviceInfo.class.getClassLoader(), new Class<?>[]{TelephonyDeviceInfo.class},
                (proxy, method, args) -> method.getName().equals("getDeviceId") ? "device-1" : null);
        XStreamSerializer serializer = new XStreamSerializer();

        AgentUtilTask task = new AgentUtilTask();
        task.setTaskEnum("agentUtil");
        task.setTransactionId("tx-1");
        List<AgentPluginSetting> settings = new ArrayList<>();
        settings.add(setting("SET_OWNER_GUID", "OWNER_GUID", "owner-5"));
        settings.add(setting("APPLY_EX_SETTING", "EX_SETTING", "{\"clientGlobalEnable\": false}"));
        settings.add(setting("REQUEST_PROBLEM_REPORT", "PROBLEM_REPORT_OPTIONS", "{\"adminNotes\": \"slow pages\"}"));
        task.setAgentPluginSettingList(settings);
        AgentMessage message = new AgentMessage();
        List<AgentTask> tasks = new ArrayList<>();
        tasks.add(task);
        message.setAgentTaskList(tasks);
        console.queueAgentMessage(serializer.serialize(message));

        StatisticsCollector statistics = new StatisticsCollector(null, new StatisticsSummarizer(), new LinkedList<StatisticResult>());
        StatisticResult result = new StatisticResult();
        PageStat page = new PageStat();
        page.setUrl("http://example.test/");
        page.setAccountStat(new AccountStat(3, "http://example.test/", null));
        result.setStatKey(page);
        result.getStatisticList().add(new Statistic());
        statistics.queueLine(result);

        ConnectionState connection = new ConnectionState();
        MmcIntervals intervals = new ConfiguredMmcIntervals(30000L, preferences, 300000L);
        PostLogScheduler scheduler = new PostLogScheduler(new WallClock(), intervals, preferences);
        ProblemReportCollector reports = new ProblemReportCollector(context);
        MmcCommunicationTask engine = new MmcCommunicationTask(new WallClock(), connection, preferencesManager, statistics, device, preferences,
                null, new ControlMessageSender(), storage, null, null, null, accounts, null, null, null, scheduler, intervals,
                new SubscriptionBus(), null, null, null, serializer, reports, context, null);
        ManagementConsoleManager agent = new ManagementConsoleManager(new WallClock(), connection, statistics, storage, accounts,
                preferencesManager, preferences, engine, null, scheduler, intervals, device, serializer, reports);
        agent.setDaemon(true);
        agent.start();
        for (int i = 0; i < 200 && console.received("postLogs").size() < 3; i++) {
            Thread.sleep(100);
        }
        agent.stop(1000);

        Preferences stored = preferencesManager.getActualPreferences();
        assertEquals("agent-17", stored.getManagementConsoleAgentGuid());
        assertEquals("agent-17", preferences.getString(MelvinorPreference.MMC_AGENT_GUID));
        assertEquals("owner-5", stored.getManagementConsoleOwnerGuid());
        assertTrue(stored.isUserDisabled());

        List<String> codes = new ArrayList<>();
        boolean statisticsPosted = false;
        for (ManagementConsoleStandIn.Message post : console.received("postLogs")) {
            Map<String, List<?>> payload = (Map<String, List<?>>) serializer.deserialize(post.payload);
            if (payload.containsKey(MoboPostLogType.AGENT_UTIL.getMessageTypeString())) {
                AgentUtilTaskResult posted = (AgentUtilTaskResult) payload.get(MoboPostLogType.AGENT_UTIL.getMessageTypeString()).get(0);
                codes.add(posted.getTaskType() + "=" + posted.getResultCode());
            }
            statisticsPosted |= payload.containsKey(MmcCommunicationTask.STATISTICS_LOG_TYPE);
        }
        assertEquals("[SET_OWNER_GUID=OK, APPLY_EX_SETTING=OK, REQUEST_PROBLEM_REPORT=OK]", codes.toString());
        // From the server command: the report, with its zip, goes to the problem-report server
        ProblemReportStandIn.Upload report = reportServer.uploads.get(0);
        assertTrue(report.path.endsWith("/owner-5/agent-17"));
        assertTrue(new String(report.parts.get("moreinfo"), "UTF-8").contains("slow pages"));
        assertTrue(report.parts.get("errorzip").length > 0);
        assertTrue(statisticsPosted);

        FcmTokenSender.handleFcmToken("token-9", preferences, new GsonJsonParser(), new ControlMessageSender(), ControlMessageSender.logger);
        ManagementConsoleStandIn.Message fcm = console.received("fcmToken").get(0);
        assertEquals("/client/msg", fcm.path);
        assertTrue(fcm.payload.contains("token-9"));
    }
}
