package app.wifisecurity.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.cache.resources.LayoutRes;
import app.cache.resources.ViewIds;
import app.di.AppSubcomponent;
import app.preferences.PreferenceService;
import app.util.text.TextBuilders;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.utilities.logging.MoboLogger;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Fragment that is added to specified host view to show the web pages of specified URL.
 */
public class WebViewFragment extends Fragment {

    /**
     * Assigned in onCreateView; loadUrl() before that point would fail on null.
     */
    public WebView webView;

    public static final Logger logger =
            MoboLogger.INSTANCE.getLogger(WebViewFragment.class
                    .getSimpleName());

    private final static String WEB_VIEW_URL_EXTRA = "web_view_url_extra";

    /* The url of the web page the user wants to view. */
    public String url;

    /**
     * Injected in onCreateView, not at construction.
     */
    @Inject
    public PreferenceService injectedComponent;

    /**
     * Callback interface for the web view component.
     */
    public interface WebViewCallback {

    }

    public WebViewCallback callback;

    /**
     * Utility function for initializing a WebView Fragment's associated View to show the specified
     * URL. The URL will be obtained from the fragment's arguments when the fragment is created.
     *
     * @param activity Activity that hosts the fragment.
     * @param hostView View in which the fragment view will be added.
     * @param fragment The fragment to be added.
     * @param url The URL to use for the web contents view.
     * @param tag Tag for the fragment.
     */
    public static void showInFragment(AppCompatActivity activity, View hostView, WebViewFragment fragment, String url, String tag) {
        // The URL travels in the arguments bundle so it can be read again when the fragment is
        // created.
        Bundle args = TextBuilders.bundleWithString(WebViewFragment.WEB_VIEW_URL_EXTRA, url);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Arguments must be set before the transaction is committed.
        fragment.setArguments(args);
        fragmentTransaction.add(hostView.getId(), fragment, tag);
        fragmentTransaction.commit();
    }

    /**
     * Returns the url string that will be loaded into the web content view.
     */
    public String getUrl() {
        Bundle args = this.getArguments();
        // Assumes the arguments were set, as showInFragment does; otherwise args is null and this
        // throws.
        String url = args.getString(WEB_VIEW_URL_EXTRA);
        return url;
    }

    /**
     * Creates the WebViewClient that will be used by the webView instance. Extended
     * classes can override this to use custom client.
     */
    public WebViewClient createWebViewClient() {
        return new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                logger.warn("webView: on page finished: {}", url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                logger.warn("webView: on page started");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                logger.warn("webView: onReceivedHttpError: ", errorResponse);
            }
        };
    }

    /**
     * Loads the web contents page into the web view.
     */
    public void loadUrl() {
        this.webView.loadUrl(this.url);
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.warn("webView: onCreateView");

        // Injection needs the activity to be attached, because it goes through getActivity() and
        // the application context.
        AppSubcomponent component = (AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(this.getActivity().getApplicationContext()).getComponent();
        component.injectWebViewFragment(this);

        /* Obtain the url of the web page the user wants to see and store
        it in an attribute so extended classes can use it. */
        this.url = this.getUrl();

        View view = inflater.inflate(LayoutRes.webview_fragment, container, false);

        this.webView = view.findViewById(ViewIds.web_view);

        // Overridable factory, so subclasses can substitute their own client before any load
        // starts.
        WebViewClient webViewClient = this.createWebViewClient();
        this.webView.setWebViewClient(webViewClient);

        this.webView.getSettings().setSupportZoom(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setDisplayZoomControls(true);

        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setLoadsImagesAutomatically(true);

        // JavaScript and DOM storage are enabled for every page loaded here, whatever the URL
        // given.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // Loads as soon as the view is built, once the client and settings are in place.
        this.loadUrl();

        return view;
    }
}
