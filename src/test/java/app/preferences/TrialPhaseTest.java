package app.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.trial.TrialConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;

import org.junit.After;
import org.junit.Test;

/**
 * Trial phases: the current phase is the one that started last; the trial ends at its end time
 * (0: never), and a disabled trial has no phase and never ends.
 */
public class TrialPhaseTest {

    private static final long DAY = 86400000L;

    @After
    public void tearDown() {
        MoboConfigInstance.config = null;
    }

    private static TrialPhaseConfig phase(String name, long startAt) {
        TrialPhaseConfig phase = new TrialPhaseConfig();
        phase.setName(name);
        phase.setStartAtMillis(startAt);
        return phase;
    }

    @Test
    public void theLatestStartedPhaseIsCurrentAndTheTrialEndsAtItsTime() {
        long now = System.currentTimeMillis();
        TrialConfig trial = new TrialConfig();
        trial.setEnabled(true);
        trial.setPhases(new TrialPhaseConfig[]{phase("second", now - DAY), phase("first", now - 2 * DAY), phase("next", now + DAY)});
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        config.getGlobal().setTrial(trial);
        MoboConfigInstance.config = config;
        SurveyManager trialManager = new SurveyManager(null, null, null, null);

        assertEquals("second", trialManager.getCurrentPhase().getName());
        assertFalse("no end time", trialManager.isTrialExpired());
        trial.setEndAtMillis(now + DAY);
        assertFalse(trialManager.isTrialExpired());
        trial.setEndAtMillis(now - 1000);
        assertTrue(trialManager.isTrialExpired());

        trial.setEnabled(false);
        assertNull(trialManager.getCurrentPhase());
        assertFalse(trialManager.isTrialExpired());
    }
}
