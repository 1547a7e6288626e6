package app.cache.di;

import android.content.Context;

import app.agent.TelephonyDeviceInfo;
import app.agent.PreferenceStore;
import app.agent.ResponseListener;
import app.cache.base.AbstractCacheHandler;
import app.cache.config.ConnectionDetailsManager;
import app.cache.config.ConnectionStateManager;
import app.network.captiveprobe.DcpTestCallback;
import app.network.captiveprobe.SessionListener;
import app.cache.manager.ClientControl;
import app.cache.manager.ResultCallback;
import app.cache.manager.ServiceProvider;
import app.cache.manager.StateListener;
import app.cache.manager.VpnServiceCallbacks;
import app.account.ServiceDescriptor;
import app.client.Repositories;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.preferences.SurveyManager;

import com.velledex.common.manager.ServiceType;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Objects;

import javax.inject.Provider;

public final class ServiceFactory
implements Factory {
    public final PreloadModule module;
    public final Provider<Context> contextProvider;
    public final Provider<CacheServiceConfig> coreProvider;
    public final Provider<StateListener> statusProvider;
    public final Provider<PreferenceService> settingsProvider;
    public final Provider<PreferenceStore> vpnProvider;
    public final Provider<ConnectionDetailsManager> licenseProvider;
    public final Provider<ConnectionStateManager> policyProvider;
    public final Provider<NetworkPolicy> capabilityProvider;
    public final Provider<ServiceDescriptor> authProvider;
    public final Provider<Repositories> deviceProvider;
    public final Provider<TelephonyDeviceInfo> sessionProvider;
    public final Provider<ServiceProvider> networkProvider;
    public final Provider<DcpTestCallback> connectivityProvider;
    public final Provider<ResponseListener> storageProvider;
    public final Provider<ResultCallback> alarmProvider;
    public final Provider<AbstractCacheHandler> lockProvider;
    public final Provider<SessionListener> sourceProvider;
    public final Provider<SurveyManager> stateProvider;
    public final Provider<VpnServiceCallbacks> telemetryProvider;

    public ServiceFactory(PreloadModule preloadModule, Provider<Context> provider, Provider<CacheServiceConfig> provider2, Provider<StateListener> provider3, Provider<PreferenceService> provider4, Provider<PreferenceStore> provider5, Provider<ConnectionDetailsManager> provider6, Provider<ConnectionStateManager> provider7, Provider<NetworkPolicy> provider8, Provider<ServiceDescriptor> provider9, Provider<Repositories> provider10, Provider<TelephonyDeviceInfo> provider11, Provider<ServiceProvider> provider12, Provider<DcpTestCallback> provider13, Provider<ResponseListener> provider14, Provider<ResultCallback> provider15, Provider<AbstractCacheHandler> provider16, Provider<SessionListener> provider17, Provider<SurveyManager> provider18, Provider<VpnServiceCallbacks> provider19) {
        this.module = preloadModule;
        this.contextProvider = provider;
        this.coreProvider = provider2;
        this.statusProvider = provider3;
        this.settingsProvider = provider4;
        this.vpnProvider = provider5;
        this.licenseProvider = provider6;
        this.policyProvider = provider7;
        this.capabilityProvider = provider8;
        this.authProvider = provider9;
        this.deviceProvider = provider10;
        this.sessionProvider = provider11;
        this.networkProvider = provider12;
        this.connectivityProvider = provider13;
        this.storageProvider = provider14;
        this.alarmProvider = provider15;
        this.lockProvider = provider16;
        this.sourceProvider = provider17;
        this.stateProvider = provider18;
        this.telemetryProvider = provider19;
    }

    /**
     * Resolves all nineteen dependencies on every call even though only one of two controllers is
     * built.
     */
    @Override
    public Object get() {
        PreloadModule preloadModule = this.module;
        Context context = this.contextProvider.get();
        CacheServiceConfig cacheServiceConfig = this.coreProvider.get();
        StateListener stateListener = this.statusProvider.get();
        PreferenceService preferenceService = this.settingsProvider.get();
        PreferenceStore preferenceStore = this.vpnProvider.get();
        ConnectionDetailsManager connectionDetailsManager = this.licenseProvider.get();
        ConnectionStateManager connectionStateManager = this.policyProvider.get();
        NetworkPolicy networkPolicy = this.capabilityProvider.get();
        ServiceDescriptor serviceDescriptor = this.authProvider.get();
        Repositories repositories = this.deviceProvider.get();
        TelephonyDeviceInfo deviceInfo2 = this.sessionProvider.get();
        ServiceProvider serviceProvider = this.networkProvider.get();
        DcpTestCallback dcpTestCallback = this.connectivityProvider.get();
        ResponseListener responseListener = this.storageProvider.get();
        ResultCallback resultCallback = this.alarmProvider.get();
        AbstractCacheHandler abstractCacheHandler = this.lockProvider.get();
        SessionListener sessionListener = this.sourceProvider.get();
        SurveyManager surveyManager = this.stateProvider.get();
        VpnServiceCallbacks vpnServiceCallbacks = this.telemetryProvider.get();
        Objects.requireNonNull(preloadModule);
        // The controller class follows the config's service type: VPN gets ActivationController,
        // any other value, including null, gets ValroVoPreloadManager. Both take the same
        // arguments in the same order, so adding a parameter means changing both branches.
        ClientControl clientControl = cacheServiceConfig.getServiceType() == ServiceType.VPN ? new ActivationController(context, stateListener, preferenceService, preferenceStore, connectionDetailsManager, connectionStateManager, networkPolicy, serviceDescriptor, repositories, deviceInfo2, serviceProvider, dcpTestCallback, responseListener, resultCallback, abstractCacheHandler, sessionListener, surveyManager, vpnServiceCallbacks) : new ValroVoPreloadManager(context, stateListener, preferenceService, preferenceStore, connectionDetailsManager, connectionStateManager, networkPolicy, serviceDescriptor, repositories, deviceInfo2, serviceProvider, dcpTestCallback, responseListener, resultCallback, abstractCacheHandler, sessionListener, surveyManager, vpnServiceCallbacks);
        dcpTestCallback.setRedirectListener(clientControl.getTrafficState());
        return Preconditions.checkNotNull(clientControl, "Cannot return null from a non-@Nullable @Provides method");
    }
}
