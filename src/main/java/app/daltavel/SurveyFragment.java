/*
 * Hosts a WebView that loads the survey page for the trial phase named in the fragment's
 * arguments, and lets back navigation step through the page's own history before leaving.
 */
package app.daltavel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.resources.LayoutRes;
import app.cache.resources.ViewIds;

import org.slf4j.Logger;

public class SurveyFragment extends Fragment {

    public static final Logger log = MoboLogger.INSTANCE.getLogger(SurveyFragment.class.getSimpleName());

    public SurveyListener clickListener;
    public int phase = 0;

    public interface SurveyListener {
    }

    /** Back goes through the survey page's own history first; answers whether it was used. */
    public boolean onUpPressed() {
        WebView webView = getView() == null ? null : (WebView) getView().findViewById(ViewIds.survey_web_view);
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        log.warn("Trial: webView onCreateView");
        // The fragment is injected through the app-wide context registry before the layout is
        // inflated.
        MelvinorContextRegistry.INSTANCE.getMelvinorContext(getActivity().getApplicationContext()).inject(this);

        View view = inflater.inflate(LayoutRes.survey_fragment, container, false);

       // The arguments bundle has to be set, or this call throws. It names the trial phase whose
       // survey page is shown.
       Bundle bundle = this.getArguments();
       String phaseName = bundle.getString("phase_name");

        // Each configured phase whose name equals the argument loads its survey URL; when no phase
        // matches, the WebView stays empty.
        for (TrialPhaseConfig trialPhase : MoboConfigInstance.get().getGlobal().getTrial().getPhases()) {
            if (trialPhase.getName().equals(phaseName)) {
                ((WebView) view.findViewById(ViewIds.survey_web_view)).loadUrl(trialPhase.getSurvey().getUrl());
            }
        }
        return view;
    }

}
