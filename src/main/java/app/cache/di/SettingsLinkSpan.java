/*
 * Clickable text span that, when tapped, opens the data reporting dialog using the context of the
 * view that was clicked.
 */
package app.cache.di;

import android.text.style.ClickableSpan;
import android.view.View;

import com.melvinor.welviza.preload.PreloadSettings;

import app.di.WifiReportUtils;

public class SettingsLinkSpan extends ClickableSpan {

    public SettingsLinkSpan(final PreloadSettings context) {
        super();
    }

    @Override
    public void onClick(final View widget) {
        WifiReportUtils.showDataReportingDialog(widget.getContext());
    }
}
