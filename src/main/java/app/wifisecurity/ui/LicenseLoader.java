/*
 * RxJava source that emits license lists. It first emits what the local database returns. Then, if
 * that list is null or empty or a reload was requested, it emits a second list fetched from the
 * server. A subscriber therefore sees zero, one or two onNext calls before onComplete, and any
 * exception is routed to onError instead.
 */
package app.wifisecurity.ui;

import com.velledex.ProductLicense;
import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

import java.util.List;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class LicenseLoader implements ObservableOnSubscribe<List<ProductLicense>> {
    public final ValroVoSettings settings;

    public LicenseLoader(final ValroVoSettings settings) {
        this.settings = settings;
    }

    @Override
    public void subscribe(ObservableEmitter<List<ProductLicense>> e) throws Exception {
        try {
            // The license context is created lazily on the first subscription and cached on
            // settings for later ones.
            if (this.settings.licenseContext == null) {
                this.settings.licenseContext = this.settings.createLicenseContext();
            }

            ValroVoSettings.logger.warn("loading from db");
            final List<ProductLicense> dbLicenses = this.settings.loadLicensesFromDb();
            // An empty list is still emitted and then also leads to a server fetch. For example, a
            // database returning [] yields onNext([]) followed by the server list.
            if (dbLicenses != null) {
                ValroVoSettings.logger.warn("licenses from db: {}", dbLicenses.size());
                e.onNext(dbLicenses);
            }

            // the server is only asked when nothing is stored locally or a reload was requested
            if ((dbLicenses == null || dbLicenses.isEmpty()) || this.settings.reloadLicenses) {
                ValroVoSettings.logger.warn("smf: licenseLoaderObservable - lastActivityTransition={}, loading from server", this.settings.lastActivityTransition);
                final List<ProductLicense> licenses = ValroVoSettings.loadLicensesFromServer(this.settings);
                // A null server result is skipped, so the stream completes with at most the
                // database emission.
                if (licenses != null) {
                    ValroVoSettings.logger.warn("licenseLoaderObservable - licenses from server: {}", licenses.size());
                    e.onNext(licenses);
                }
            } else {
                ValroVoSettings.logger.warn("licenseLoaderObservable - lastActivityTransition={} do not load from server", this.settings.lastActivityTransition);
            }

            ValroVoSettings.logger.debug("licenseLoaderObservable - e.onComplete()");
            e.onComplete();
        }
        catch (Exception ex) {
            // Once an exception is caught, onComplete is not reached, so the subscriber gets
            // onError as the terminal event.
            e.onError(ex);
        }
    }
}
