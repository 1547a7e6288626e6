/*
 * Works out whether the Wi-Fi security license counts as active, saves the result in
 * LICENSE_ACTIVE, and posts an HTML ON/OFF summary to a text view through the given handler. The
 * product snapshot from the product manager decides, unless the license server is marked
 * unreachable, in which case the feature flag decides.
 */
package app.cache.di;

import android.os.Handler;
import android.text.Html;
import android.widget.TextView;

import com.melvinor.boost.valrovo.R;
import com.melvinor.welviza.preload.DataOptimizerMainScreenImpl;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.UIFeature;

import app.billing.ProductManager;
import app.billing.product.ProductSnapshot;
import app.util.ChartRenderer;

public class LicenseStatusUpdater implements Runnable {

    public final DataOptimizerMainScreenImpl screen;
    public final Handler handler;
    public final TextView statusView;

    public LicenseStatusUpdater(DataOptimizerMainScreenImpl screen,Handler handler,TextView statusView) {
        this.screen = screen;
        this.handler = handler;
        this.statusView = statusView;
    }

    @Override
    public void run() {
        final ProductManager productManager = screen.productProvider.getProductManager(ProductCategory.SECURE_WIFI);
        ProductSnapshot product = new ProductSnapshot();
        try {
            // On a wrapped billing error, the freshly constructed snapshot is used instead.
            product = productManager.getProductHolder(false, null);
        } catch (SmfWrappedException we) {
            DataOptimizerMainScreenImpl.log.debug("Smfwrapped exception: {}", we.getInnerException());
        }
        // expired starts as the snapshot's loaded flag. With the server unreachable it is replaced
        // by the negation of the VALROVO feature check, so an enabled feature gives expired false.
        boolean expired = product.loaded;
        if (!screen.preferences.getBoolean(MelvinorPreference.LICENSES_SERVER_REACHABLE)) {
            expired = !ChartRenderer.isFeatureEnabled(screen.preferences, UIFeature.VALROVO);
        }
        DataOptimizerMainScreenImpl.log.warn("license expired? " + expired);
        screen.preferences.putBoolean(MelvinorPreference.LICENSE_ACTIVE, !expired);
        // Shows ON only when the license is active and WIFI_PRIVACY is on; LICENSE_ACTIVE is read
        // back right after it is written.
        final String summary = new StringBuilder().append(screen.getResources().getString(R.string.wifi_security_app_description)).append(": <b>").append((screen.preferences.getBoolean(MelvinorPreference.LICENSE_ACTIVE)
                && screen.preferences.getBoolean(MelvinorPreference.WIFI_PRIVACY)) ? "ON" : "OFF")
                .append("</b>").toString();
        // The post is skipped once the screen is destroyed.
        if (!screen.destroyed) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    statusView.setText(Html.fromHtml(summary));
                }
            });
        }
    }
}
