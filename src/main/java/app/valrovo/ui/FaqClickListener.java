/*
 * Click handler that asks the settings screen it was built with to open the FAQ web connection
 * from SSWFWebConfig, and does nothing else.
 */
package app.valrovo.ui;

import android.view.View;

import com.melvinor.welviza.preload.wifisecurity.PreloadValroVoSettingsImpl;
import com.velledex.common.config.smf.SSWFWebConfig;

public final class FaqClickListener implements View.OnClickListener {

    public final PreloadValroVoSettingsImpl settings;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.settings.openWebConnection(SSWFWebConfig.SmfWebConnections.FAQS);
    }

    public FaqClickListener(PreloadValroVoSettingsImpl settings) {
        this.settings = settings;
    }
}
