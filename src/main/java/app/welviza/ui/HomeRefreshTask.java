/*
 * Carries one feature-list update to the view as a Runnable posted by
 * HomePresenter.updateFeatureList, keeping the name list and four show flags fixed from
 * construction.
 */
package app.welviza.ui;

public class HomeRefreshTask implements Runnable {

    public final WelviZaView view;
    public final String[] featureNames;
    public final boolean vpnEnabled;
    public final boolean optimizeEnabled;
    public final boolean secureWebEnabled;
    public final boolean boostEnabled;

    public HomeRefreshTask(WelviZaView view, String[] featureNames, boolean vpnEnabled,
                           boolean optimizeEnabled, boolean secureWebEnabled,
                           boolean boostEnabled) {
        this.view = view;
        this.featureNames = featureNames;
        this.vpnEnabled = vpnEnabled;
        this.optimizeEnabled = optimizeEnabled;
        this.secureWebEnabled = secureWebEnabled;
        this.boostEnabled = boostEnabled;
    }

    @Override
    public void run() {
        // showFeatures takes hide flags in the order VPN, boost, optimize, secure web, so each
        // flag is negated and reordered here.
        view.showFeatures(this.featureNames, !vpnEnabled, !boostEnabled, !optimizeEnabled,
                !secureWebEnabled);
    }
}
