/*
 * Clickable text span that opens the data reporting dialog from the clicked view's context; its
 * constructor ignores the activity passed in.
 */
package app.cache.di;

import android.text.style.ClickableSpan;
import android.view.View;

import com.melvinor.welviza.preload.EULAActivity;

import app.di.WifiReportUtils;

public class PrivacyPolicySpan extends ClickableSpan {
        public PrivacyPolicySpan(EULAActivity preloadEULAActivity) {
        }

        @Override
        public void onClick(View widget) {
            WifiReportUtils.showDataReportingDialog(widget.getContext());
        }
    }
