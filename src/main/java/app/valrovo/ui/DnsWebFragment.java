/*
 * Shows a do-not-sell settings web page and keeps the DO_NOT_SELL preference in step with the
 * page's toggle. onCreateView fetches the web config before the parent sets up the view. loadUrl
 * registers a JavaScript bridge as injectedObject and POSTs config-provided form data, with the
 * setting key replaced by the do-not-sell or sell value that matches the stored preference. When a
 * page finishes, injected scripts log the page HTML and wire the toggle's change event to
 * updateDnsSetting. They also wire the first cta-button's click to exit, which dismisses the web
 * view through the callback.
 */
package app.valrovo.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.melvinor.welviza.preload.wifisecurity.PreloadValroVoSettingsImpl;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.smf.SSWFWebConfig;
import com.velledex.utilities.MelvinorPreference;

import app.wifisecurity.ui.WebViewFragment;

public class DnsWebFragment extends WebViewFragment {
    public SSWFWebConfig webConfig;

    @Override // app.wifisecurity.ui.WebViewFragment
    public String getUrl() {
        // A test flag overrides the URL passed in the fragment arguments.
        if (this.injectedComponent.getBoolean(MelvinorPreference.TEST_DO_NOT_SELL_URL)) {
            return this.webConfig.getUrlTestDnsPageUrl();
        }
        return getArguments().getString("web_view_url_extra");
    }

    public class DnsJsBridge {
        public Context context;

        public DnsJsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showHTML(String html) {
            WebViewFragment.logger.warn("webView: finish loading DNS page: ", html);
        }

        @JavascriptInterface
        public void updateDnsSetting(boolean isDoNotSellChecked) {
            CharSequence text;
            if (isDoNotSellChecked) {
                text = "checked";
            } else {
                text = "unchecked";
            }
            Toast.makeText(this.context, text, 1).show();
            WebViewFragment.logger.warn("DNS setting: {}", Boolean.valueOf(isDoNotSellChecked));
            // Because the value is persisted here, the next loadUrl posts the matching sell or
            // do-not-sell value.
            DnsWebFragment.this.injectedComponent.putBoolean(MelvinorPreference.DO_NOT_SELL, isDoNotSellChecked);
        }

        @JavascriptInterface
        public void exit() {
            WebViewFragment.logger.warn("Exit webview");
            ((PreloadValroVoSettingsImpl) DnsWebFragment.this.callback).dismissWebView();
        }
    }

    @Override // app.wifisecurity.ui.WebViewFragment
    public WebViewClient createWebViewClient() {
        return new WebViewClient() {

            @Override // android.webkit.WebViewClient
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                WebViewFragment.logger.warn("webView: on page started");
            }

            @Override // android.webkit.WebViewClient
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                WebViewFragment.logger.warn("webView: onReceivedHttpError: ", errorResponse);
            }

            @Override // android.webkit.WebViewClient
            public void onPageFinished(WebView view, String url) {
                WebViewFragment.logger.warn("webView: on page finished {}", url);
                // Reads the whole document HTML back into Java, only so it can be logged.
                DnsWebFragment.this.webView.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();", new ValueCallback<String>() {

                    @Override // android.webkit.ValueCallback
                    public void onReceiveValue(String s) {
                        WebViewFragment.logger.warn("HTML", s);
                    }
                });
                // Expects the page to have an element with id mat-slide-toggle-1-input and at
                // least one cta-button element; if one is absent, that script fails in the page
                // and no listener is added. Both scripts run again on every page finish.
                DnsWebFragment.this.webView.evaluateJavascript("var x = document.getElementById(\"mat-slide-toggle-1-input\");x.addEventListener(\"change\", function () {injectedObject.updateDnsSetting(document.getElementById(\"mat-slide-toggle-1-input\").checked);});", null);
                DnsWebFragment.this.webView.evaluateJavascript("var x = document.getElementsByClassName(\"cta-button\")[0];x.addEventListener(\"click\", function () {injectedObject.exit();});", null);
            }
        };
    }

    @Override // app.wifisecurity.ui.WebViewFragment
    public void loadUrl() {
        this.webView.addJavascriptInterface(new DnsJsBridge(getActivity().getApplicationContext()), "injectedObject");
        // String.replace substitutes every occurrence of the setting key in the template, not just
        // the first.
        String webViewPostData = this.injectedComponent.getBoolean(MelvinorPreference.DO_NOT_SELL) ? this.webConfig.getPostDataAndroid().replace(this.webConfig.getDnsSettingKey(), this.webConfig.getDnsSettingDoNotSell()) : this.webConfig.getPostDataAndroid().replace(this.webConfig.getDnsSettingKey(), this.webConfig.getDnsSettingSell());
        this.webView.postUrl(this.url, webViewPostData.getBytes());
    }

    @Override // app.wifisecurity.ui.WebViewFragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // webConfig is assigned before the parent's view setup runs, so it is already set when
        // that setup leads to getUrl or loadUrl.
        this.webConfig = MoboConfigInstance.get().getGlobal().getSswfWebConfig();
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
