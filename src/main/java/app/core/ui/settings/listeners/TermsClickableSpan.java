/*
 * Shows the terms and conditions inside the support request screen: on click it takes the parent
 * of the support request layout as the host view and loads the configured terms URL into a new
 * WebViewFragment under a fixed tag.
 */
package app.core.ui.settings.listeners;

import android.text.style.ClickableSpan;
import android.view.View;

import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.resources.ViewIds;
import app.wifisecurity.ui.WebViewFragment;

/**
 * Opens the terms and conditions in a web view fragment.
 */
public class TermsClickableSpan extends ClickableSpan {
    public final SendSupportRequestActivity activity;

    public TermsClickableSpan(SendSupportRequestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        // The parent of the layout, not the layout itself, is the view that hosts the fragment.
        View supportView =
                (View) activity.findViewById(ViewIds.SupportRequestLayout).getParent();
        // The URL is read from the global config on each click, not cached.
        String agentUrl = MoboConfigInstance.get().getGlobal().getExternalLinks().getTermsAndConditions();
        WebViewFragment
                .showInFragment(activity,
                        supportView,
                        new WebViewFragment(), agentUrl, "web_view_fragment_tag");
        SendSupportRequestActivity.LOG.warn("startTermsWebActivity: ");
    }
}
