/*
 * Enables, disables and reports a global proxy through the ConnectionManager obtained from the
 * context. A SharedPreferences file named by prefsName holds a "using_smf" marker and optional
 * pb1/pb2 overrides. Every ConnectionManager call is preceded by applyCredentials. disableProxy
 * checks the JVM proxy properties first, and on the first run without the marker it hands the work
 * to GlobalProxyHandler. The three overridden methods catch exceptions and report them through
 * ProxyResult, while getProxyInfo lets its checked exceptions propagate.
 */
package com.melvinor.welviza.preload.smf;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ProxyInfo;
import android.os.Build;

import com.velledex.common.config.GlobalConfig;
import com.velledex.utilities.logging.MoboLogger;
import com.evdaro.ms.smf.exceptions.ClientException;
import com.evdaro.ms.smf.exceptions.GenericErrorException;
import com.evdaro.ms.smf.exceptions.MissingParameterException;
import com.evdaro.ms.smf.exceptions.RecoverableAuthException;
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException;
import com.evdaro.ms.smf.network.ConnectionManager;
import com.evdaro.ms.smf.oauth.OAuthToken;

import app.proxy.GlobalProxyHandler;
import app.proxy.ProxyHelperBase;
import app.proxy.ProxyResult;
import app.util.ChartRenderer;
import app.connection.ConnectionManagerProviderKt;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Defines the method of using SMF.
 */
public class SmfProxyMethod extends ProxyHelperBase {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(SmfProxyMethod.class.getSimpleName());
    /**
     * This names the private SharedPreferences file that every method here reads or writes.
     */
    public final String prefsName;
    public final GlobalConfig globalConfig;

    public SmfProxyMethod(String prefsName, GlobalConfig gc) {
        this.prefsName = prefsName;
        this.globalConfig = gc;
    }

    /**
     * Disables the global proxy.
     * On first time run, GlobalProxyHandler clears the proxy,
     * else the SMF API is used.
     */
    @Override
    public ProxyResult disableProxy(Context context) {
        LOG.debug("disableProxy entered");
        ProxyResult proxyResult = new ProxyResult();
        final SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        try {
            /*
             * If doesn't have a proxy, skip SMF stuff.
             */
            final String host = System.getProperty("http.proxyHost");
            final String port = System.getProperty("http.proxyPort");
            LOG.debug("disableProxy: isGlobalProxySet?: {} {}", host, port);
            // The proxy counts as unset when the host is null or empty, or when the port is null.
            // So host "" counts as unset, while host "h" with port "8080" goes on to the
            // ConnectionManager path.
            boolean proxyAlreadyUnset = (host == null  || host.isEmpty() || port == null)? true: false;
            if (proxyAlreadyUnset) {
                proxyResult.success = true;
                proxyResult.message = "Proxy already unset";
                LOG.debug("disableProxy: proxy already unset");
                return proxyResult;
            }
            // A missing marker means this is the first run. The marker is committed synchronously
            // before delegating, so the next call takes the ConnectionManager path.
            boolean firstTimeRun = (prefs.getString("using_smf", null) == null);
            if (firstTimeRun) {
                LOG.warn("SMF first time");
                prefs.edit().putString("using_smf", "1").commit();
            }
            if (firstTimeRun) {
                // The GlobalProxyHandler result is returned directly, and applyCredentials is not
                // called on this path.
                return new GlobalProxyHandler().disableProxy(context);
            }
            ConnectionManager cm = ConnectionManagerProviderKt.getConnectionManager(context);
            applyCredentials(prefs);
            if (!cm.resetGlobalProxy(null)) {
                LOG.warn("resetGlobalProxy returned false");
                proxyResult.success = false;
                proxyResult.message = "resetGlobalProxy failed";
            } else {
                proxyResult.success = true;
                proxyResult.message = "Disabled proxy";
                LOG.debug("resetGlobalProxy succeeded");
            }
        } catch (Exception e) {
            // Exceptions from applyCredentials and from the ConnectionManager both end here as a
            // failure message rather than being thrown.
            proxyResult.setFailure(e.getMessage());
            LOG.warn("disableProxy", e);
        }
        return proxyResult;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public ProxyResult enableProxy(Context context, final String host, final int port, final String exclude) {
        LOG.debug("enableProxy: host: {} port: {} excludes: {}", host, port, exclude);
        ProxyResult proxyResult = new ProxyResult();
        final SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Setting the marker here means a later disableProxy skips the first-run
        // GlobalProxyHandler path.
        prefs.edit().putString("using_smf", "1").commit();
        ConnectionManager cm = ConnectionManagerProviderKt.getConnectionManager(context);
        try {
            // The exclusion list always holds exactly one entry, the exclude argument, even when
            // that argument is null.
            ProxyInfo pi = ProxyInfo.buildDirectProxy(host, port, new ArrayList<String>() {{
                this.add(exclude);
            }});
            applyCredentials(prefs);
            if (!cm.setGlobalProxy(null, pi)) {
                proxyResult.success = false;
                proxyResult.message = "setGlobalProxy failed";
            } else {
                // For host "h", port 8080 and exclude "x", the message is "Global proxy set:
                // h:8080,x".
                proxyResult.setMessage(String.format("Global proxy set: %s:%d,%s", host, port, exclude));
            }
        } catch (Exception e) {
            proxyResult.setFailure(e.getMessage());
        }
        return proxyResult;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public ProxyResult getProxyStatus(Context context) {
        ProxyResult proxyResult = new ProxyResult();
        final SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        try {
            ProxyInfo px = getProxyInfo(context, prefs);
            // A null ProxyInfo leaves the result without a status message.
            if (px != null) {
                proxyResult.setMessage(String.format("%s:%s,  %s", px.getHost(), px.getPort(),
                        Arrays.toString(px.getExclusionList())));
            }
        } catch (Exception e) {
            proxyResult.setFailure(e.getMessage());
        }
        return proxyResult;
    }

    /**
     * Checked exceptions propagate here instead of being caught; getProxyStatus catches them and
     * turns them into a failure result.
     */
    public final ProxyInfo getProxyInfo(Context context, SharedPreferences prefs)
            throws GenericErrorException, MissingParameterException, UnrecoverableAuthException,
            RecoverableAuthException, ClientException {
        ConnectionManager cm = ConnectionManagerProviderKt.getConnectionManager(context);
        applyCredentials(prefs);
        return cm.getGlobalProxy(null);
    }

    /**
     * Reads pb1 and pb2 from the preferences, falling back to the configuration
     * values, and passes each with the configured pbk. Always returns null.
     */
    public final OAuthToken applyCredentials(SharedPreferences prefs) throws GenericErrorException {
        // A preference value wins over the config value, and pb1 and pb2 each fall back to config
        // on their own.
        String myPb1 = prefs.getString("pb1", null);
        if (myPb1 == null) {
            LOG.debug("Using config pb1");
            myPb1 = globalConfig.getPb1();
        }
        ChartRenderer.decrypt(myPb1, globalConfig.getPbk());
        String myPb2 = prefs.getString("pb2", null);
        if (myPb2 == null) {
            LOG.debug("Using config pb2");
            myPb2 = globalConfig.getPb2();
        }
        ChartRenderer.decrypt(myPb2, globalConfig.getPbk());
        return null;
    }
}
