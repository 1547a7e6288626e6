/*
 * Builds the ClientControl binding, the controller that receives the cache service's state,
 * preference, connection, network policy, repository, device, callback and survey collaborators.
 * get() resolves all nineteen providers in field order, then picks the controller class from the
 * config's service type. Before returning, it connects the probe callback to the controller's
 * traffic state. The config is used only to choose the class and is passed to neither constructor.
 */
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
    /**
     * Every field is final and set once by the constructor, so one factory can serve repeated
     * get() calls, each of which builds a new controller.
     */
    public final PreloadModule module;
    public final Provider<Context> contextProvider;
    public final Provider<CacheServiceConfig> cacheServiceConfigProvider;
    public final Provider<StateListener> stateListenerProvider;
    public final Provider<PreferenceService> preferenceServiceProvider;
    public final Provider<PreferenceStore> preferenceStoreProvider;
    public final Provider<ConnectionDetailsManager> connectionDetailsManagerProvider;
    public final Provider<ConnectionStateManager> connectionStateManagerProvider;
    public final Provider<NetworkPolicy> networkPolicyProvider;
    public final Provider<ServiceDescriptor> serviceDescriptorProvider;
    public final Provider<Repositories> repositoriesProvider;
    public final Provider<TelephonyDeviceInfo> deviceInfoProvider;
    public final Provider<ServiceProvider> serviceProviderProvider;
    /**
     * This callback is passed to the controller and, after construction, is also given the
     * controller's traffic state, which makes it the only dependency this factory modifies.
     */
    public final Provider<DcpTestCallback> dcpTestCallbackProvider;
    public final Provider<ResponseListener> responseListenerProvider;
    public final Provider<ResultCallback> resultCallbackProvider;
    public final Provider<AbstractCacheHandler> cacheHandlerProvider;
    public final Provider<SessionListener> sessionListenerProvider;
    public final Provider<SurveyManager> surveyManagerProvider;
    public final Provider<VpnServiceCallbacks> vpnServiceCallbacksProvider;

    /**
     * The constructor only stores the providers, and nothing is resolved until get(), so building
     * this factory creates no dependency.
     */
    public ServiceFactory(PreloadModule preloadModule, Provider<Context> contextProvider, Provider<CacheServiceConfig> cacheServiceConfigProvider, Provider<StateListener> stateListenerProvider, Provider<PreferenceService> preferenceServiceProvider, Provider<PreferenceStore> preferenceStoreProvider, Provider<ConnectionDetailsManager> connectionDetailsManagerProvider, Provider<ConnectionStateManager> connectionStateManagerProvider, Provider<NetworkPolicy> networkPolicyProvider, Provider<ServiceDescriptor> serviceDescriptorProvider, Provider<Repositories> repositoriesProvider, Provider<TelephonyDeviceInfo> deviceInfoProvider, Provider<ServiceProvider> serviceProviderProvider, Provider<DcpTestCallback> dcpTestCallbackProvider, Provider<ResponseListener> responseListenerProvider, Provider<ResultCallback> resultCallbackProvider, Provider<AbstractCacheHandler> cacheHandlerProvider, Provider<SessionListener> sessionListenerProvider, Provider<SurveyManager> surveyManagerProvider, Provider<VpnServiceCallbacks> vpnServiceCallbacksProvider) {
        this.module = preloadModule;
        this.contextProvider = contextProvider;
        this.cacheServiceConfigProvider = cacheServiceConfigProvider;
        this.stateListenerProvider = stateListenerProvider;
        this.preferenceServiceProvider = preferenceServiceProvider;
        this.preferenceStoreProvider = preferenceStoreProvider;
        this.connectionDetailsManagerProvider = connectionDetailsManagerProvider;
        this.connectionStateManagerProvider = connectionStateManagerProvider;
        this.networkPolicyProvider = networkPolicyProvider;
        this.serviceDescriptorProvider = serviceDescriptorProvider;
        this.repositoriesProvider = repositoriesProvider;
        this.deviceInfoProvider = deviceInfoProvider;
        this.serviceProviderProvider = serviceProviderProvider;
        this.dcpTestCallbackProvider = dcpTestCallbackProvider;
        this.responseListenerProvider = responseListenerProvider;
        this.resultCallbackProvider = resultCallbackProvider;
        this.cacheHandlerProvider = cacheHandlerProvider;
        this.sessionListenerProvider = sessionListenerProvider;
        this.surveyManagerProvider = surveyManagerProvider;
        this.vpnServiceCallbacksProvider = vpnServiceCallbacksProvider;
    }

    @Override
    public Object get() {
        PreloadModule preloadModule = this.module;
        Context context = this.contextProvider.get();
        // Every provider is resolved even though only one controller class is built, so all
        // nineteen dependencies are obtained on each call whichever branch is taken.
        CacheServiceConfig cacheServiceConfig = this.cacheServiceConfigProvider.get();
        StateListener stateListener = this.stateListenerProvider.get();
        PreferenceService preferenceService = this.preferenceServiceProvider.get();
        PreferenceStore preferenceStore = this.preferenceStoreProvider.get();
        ConnectionDetailsManager connectionDetailsManager = this.connectionDetailsManagerProvider.get();
        ConnectionStateManager connectionStateManager = this.connectionStateManagerProvider.get();
        NetworkPolicy networkPolicy = this.networkPolicyProvider.get();
        ServiceDescriptor serviceDescriptor = this.serviceDescriptorProvider.get();
        Repositories repositories = this.repositoriesProvider.get();
        TelephonyDeviceInfo deviceInfo = this.deviceInfoProvider.get();
        ServiceProvider serviceProvider = this.serviceProviderProvider.get();
        DcpTestCallback dcpTestCallback = this.dcpTestCallbackProvider.get();
        ResponseListener responseListener = this.responseListenerProvider.get();
        ResultCallback resultCallback = this.resultCallbackProvider.get();
        AbstractCacheHandler abstractCacheHandler = this.cacheHandlerProvider.get();
        SessionListener sessionListener = this.sessionListenerProvider.get();
        SurveyManager surveyManager = this.surveyManagerProvider.get();
        VpnServiceCallbacks vpnServiceCallbacks = this.vpnServiceCallbacksProvider.get();
        // A null module throws NullPointerException here, after all providers have already run.
        Objects.requireNonNull(preloadModule);
        // The controller class follows the config's service type: VPN gets ActivationController,
        // any other value, including null, gets ValroVoPreloadManager. Both take the same
        // arguments in the same order, so adding a parameter means changing both branches.
        ClientControl clientControl = cacheServiceConfig.getServiceType() == ServiceType.VPN ? new ActivationController(context, stateListener, preferenceService, preferenceStore, connectionDetailsManager, connectionStateManager, networkPolicy, serviceDescriptor, repositories, deviceInfo, serviceProvider, dcpTestCallback, responseListener, resultCallback, abstractCacheHandler, sessionListener, surveyManager, vpnServiceCallbacks) : new ValroVoPreloadManager(context, stateListener, preferenceService, preferenceStore, connectionDetailsManager, connectionStateManager, networkPolicy, serviceDescriptor, repositories, deviceInfo, serviceProvider, dcpTestCallback, responseListener, resultCallback, abstractCacheHandler, sessionListener, surveyManager, vpnServiceCallbacks);
        // This step must come after construction because it needs the controller's traffic state,
        // which becomes the callback's redirect listener. If the provider returns one shared
        // callback, each get() sets the listener again, to the newest controller's traffic state.
        dcpTestCallback.setRedirectListener(clientControl.getTrafficState());
        // The check cannot fail, because clientControl comes from a constructor call; the message
        // is the standard one for @Provides methods.
        return Preconditions.checkNotNull(clientControl, "Cannot return null from a non-@Nullable @Provides method");
    }
}
