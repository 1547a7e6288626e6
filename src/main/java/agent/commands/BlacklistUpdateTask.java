package agent.commands;

import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;
import datausage.store.SyncCallback;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class BlacklistUpdateTask extends AbstractTaskDelegate {
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(BlacklistUpdateTask.class.getName());

    public String blacklistFilenames;
    public SyncCallback blacklistManager;

    @Override
    public String execute(String agentGuid, PreferenceService preferences) throws ObjectManagerException {
        // The configured value is the settings key that holds the list of file names, and the
        // whole list is handed to the blacklist manager; the downloaded files are applied after
        // the downloads (both run in order on the updater's one thread).
        List<String> keys = settingsReader.getList(blacklistFilenames, String.class);
        blacklistManager.onItems(keys);
        blacklistManager.reset();

        return null;
    }

    @Override
    public void configure(Map<String, Object> properties) {
        this.blacklistFilenames = (String) properties.get("BLACKLIST_FILENAMES");
    }
}
