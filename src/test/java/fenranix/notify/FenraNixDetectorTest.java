package fenranix.notify;

import app.network.LoopbackSetup;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velledex.common.config.FenraNixDetectionConfig;
import com.velledex.common.config.FenraNixResponseConfig;
import com.velledex.web.http.HttpResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cache.manager.EventNotificationRegistry;
import app.preferences.PreferenceService;

@RunWith(RobolectricTestRunner.class)
public class FenraNixDetectorTest {

    /** A blocked response tells each registered package once per app and base domain; repeats wait while the notice is pending. */
    @Test
    public void blockedResponseNotifiesOncePerPackageAndDomain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceService prefs = LoopbackSetup.preferences();
        final List<String> sent = new ArrayList<>();
        EventNotificationRegistry listeners = new EventNotificationRegistry() {
            public void register(String packageName) { }
            public void unregister(String packageName) { }
            public Iterable<String> getRegisteredPackages() { return Collections.singletonList("com.example.listener"); }
            public Iterable<String> getActions() { return Collections.emptyList(); }
        };
        PackageNotifier notifier = (pkg, notice) -> sent.add(pkg + " " + notice.packageName + " " + notice.domain);
        UidFilter filter = new UidFilter();
        FenraNixDetector detector = new FenraNixDetector(listeners, new PendingNotificationStore(prefs), notifier, null, filter);
        FenraNixDetectionConfig config = new FenraNixDetectionConfig();
        config.setEnabled(true);
        FenraNixResponseConfig forbidden = new FenraNixResponseConfig();
        forbidden.setStatusCode(403);
        config.setFenraNixResponseConfigs(new FenraNixResponseConfig[]{forbidden});
        detector.onConfigUpdate(config);

        detector.onEvent(10123, "com.example.app", "Example", "cdn.example.com");
        detector.onResponse(new HttpResponse(null, 200, "OK", "", null));
        detector.onResponse(new HttpResponse(null, 403, "Forbidden", "", null));
        detector.onEvent(10123, "com.example.app", "Example", "img.example.com");
        detector.onResponse(new HttpResponse(null, 403, "Forbidden", "", null));
        assertEquals(Collections.singletonList("com.example.listener com.example.app example.com"), sent);

        detector.onEvent(10123, "com.example.app", "Example", "ads.other.net");
        detector.onResponse(new HttpResponse(null, 403, "Forbidden", "", null));
        assertEquals("com.example.listener com.example.app other.net", sent.get(1));

        // A blacklisted app's traffic is ignored, and the next app's traffic is watched again.
        filter.setConfig(Collections.singleton(10124), 10001, false);
        detector.onEvent(10124, "com.example.skipped", "Skipped", "ads.skipped.org");
        detector.onResponse(new HttpResponse(null, 403, "Forbidden", "", null));
        detector.onEvent(10123, "com.example.app", "Example", "video.third.org");
        detector.onResponse(new HttpResponse(null, 403, "Forbidden", "", null));
        assertEquals(Arrays.asList("com.example.listener com.example.app example.com",
                "com.example.listener com.example.app other.net",
                "com.example.listener com.example.app third.org"), sent);
    }
}
