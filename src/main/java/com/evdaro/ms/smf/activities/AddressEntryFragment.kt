/*
 * Hosts a WebView that loads the URL supplied by the owning VowifiEnablement activity and reports
 * results back to that activity. The user agent depends on the device type, and the WebView has
 * JavaScript and multiple windows turned on. PDF links and new-window requests are sent to
 * external activities through ACTION_VIEW. Any page load or SSL error shows a toast and ends the
 * flow with complete(102, true), while page script calls JsBridge to cancel or to trigger
 * retrieveStatus(). The activity reference is captured in onCreate before the view exists, and the
 * binding is valid only between onViewCreated and onDestroyView.
 */
package com.evdaro.ms.smf.activities

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment

import com.evdaro.ms.smf.R
import com.evdaro.ms.smf.databinding.FragmentSprintSmfAddressEntryBinding
import com.evdaro.ms.smf.device.doesDeviceNeedNoTouchWifiCalling
import com.evdaro.ms.smf.internal.http.HttpRequest
import com.evdaro.ms.smf.internal.util.logException

import logging.TreeLogger

@SuppressLint("SetJavaScriptEnabled")
internal class AddressEntryFragment: Fragment(R.layout.fragment_sprint_smf_address_entry) {
    companion object {
        /**
         * Page script must call the JsBridge methods on a global object with this name.
         */
        private const val jsInterfaceName = "WiFiCallingWebViewController"

        internal val logTag = "SMF_" + "AddressEntryFragment"
    }

    /**
     * Set in onCreate by a cast, so hosting this fragment in any other activity type throws
     * ClassCastException.
     */
    private lateinit var mActivity: VowifiEnablement

    /**
     * Cleared in onDestroyView so the destroyed view hierarchy is not retained; attemptGoBack
     * reads it null-safely for that reason.
     */
    private var binding: FragmentSprintSmfAddressEntryBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.mActivity = activity as VowifiEnablement
    }

    override fun onDestroyView() {
        super.onDestroyView()

        this.binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val binding = FragmentSprintSmfAddressEntryBinding.bind(view).also {
            this.binding = it
        }

        // Set user agent for touchless devices
        if (doesDeviceNeedNoTouchWifiCalling(activity?.applicationContext)) {
            // Set before loadUrl below, so the very first request already carries the chosen
            // agent.
            binding.sprintSmfVowifiWebview.settings.userAgentString =
                HttpRequest.NO_TOUCH_USER_AGENT
        } else {
            binding.sprintSmfVowifiWebview.settings.userAgentString =
                HttpRequest.DEFAULT_USER_AGENT
        }

        // Enable JavaScript
        binding.sprintSmfVowifiWebview.settings.run {
            this.javaScriptEnabled = true
            this.javaScriptCanOpenWindowsAutomatically = true
            // With file access off, page script cannot read local files through file: URLs.
            this.allowFileAccess = false
            this.allowUniversalAccessFromFileURLs = false
        }
        binding.sprintSmfVowifiWebview.requestFocus(View.FOCUS_DOWN)
        // Together with javaScriptCanOpenWindowsAutomatically, this routes target=_blank links and
        // window.open calls to onCreateWindow instead of loading them in place.
        binding.sprintSmfVowifiWebview.settings.setSupportMultipleWindows(true)

        binding.sprintSmfVowifiWebview.webViewClient = object: WebViewClient() {
            @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.isNotEmpty() && url.contains(".pdf")) {
                    // Intercept .pdf files
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    try {
                        view.context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        TreeLogger.error(e, "shouldOverrideUrlLoading(): Error: %s Failed to open new window",
                            "1070")
                        logException(logTag, e, "1070")
                    }

                    return true
                }

                return false
            }

            @RequiresApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: ""
                if (url.isNotEmpty() && url.contains(".pdf")) {
                    // Intercept .pdf files
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    try {
                        view.context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        TreeLogger.error(e, "shouldOverrideUrlLoading(): Error: %s Failed to open new window",
                            "1071")
                        logException(logTag, e, "1071")
                    }

                    return true
                }

                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                TreeLogger.debug("onPageFinished(): %s", url)
            }

            override fun onPageStarted(view: WebView, url: String, favIcon: Bitmap?) {
                TreeLogger.debug("onPageStarted(): %s", url)
            }

            @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
            override fun onReceivedError(view: WebView, errorCode: Int,
                                         description: String, failingUrl: String)
            {
                TreeLogger.debug("onReceivedError(): %s, desc: %s", errorCode, description)
                Toast.makeText(this@AddressEntryFragment.activity,
                    R.string.sprint_smf_activity_error_loading, Toast.LENGTH_SHORT)
                    .show()
                // Closes the flow with code 102, the same code the SSL error path uses.
                mActivity.complete(102, true)
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler,
                                            error: SslError)
            {
                // Any SSL error ends the flow exactly like a load error.
                TreeLogger.debug("onReceivedSslError(): %s", error.primaryError)
                Toast.makeText(this@AddressEntryFragment.activity,
                    R.string.sprint_smf_activity_error_loading, Toast.LENGTH_SHORT)
                    .show()
                mActivity.complete(102, true)
            }
        }

        // Intercept new windows/tabs and open them in the browser
        binding.sprintSmfVowifiWebview.webChromeClient = object: WebChromeClient() {
            override fun onCreateWindow(view: WebView, isDialog: Boolean,
                                        isUserGesture: Boolean, resultMsg: Message): Boolean
            {
                // The target comes from the last hit test, which is the element the user touched,
                // not from resultMsg. A window opened by script without a touched link has no
                // extra, so nothing is launched.
                val result = view.hitTestResult
                val url = result.extra
                TreeLogger.debug("onCreateWindow(): Attempting to open in a new window: %s", url)

                // Launch the url in the user browser
                if (!url.isNullOrEmpty()) {
                    TreeLogger.debug("onCreateWindow(): Launching url in browser: %s", url)
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    try {
                        view.context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        TreeLogger.error(e, "onCreateWindow(): Error: %s Failed to open new window",
                            "1072")
                        logException(logTag, e, "1072")
                    }
                }

                // Returning false tells the WebView that no window was created, so resultMsg is
                // never sent and the current page stays.
                return false
            }
        }

        val jsBridge = JsBridge()
        // Registered before loadUrl so the bridge already exists when the first page's script
        // runs.
        binding.sprintSmfVowifiWebview.addJavascriptInterface(jsBridge, jsInterfaceName)

        val uri = mActivity.getUrl()
        // A null or empty URL leaves the WebView blank.
        if (!uri.isNullOrEmpty()) {
            binding.sprintSmfVowifiWebview.loadUrl(uri)
        }
    }

    /**
     * Returns true when the WebView consumed the back action by moving back in its own history. It
     * returns false when there is no history or the view is already destroyed, leaving the back
     * action to the caller.
     */
    internal fun attemptGoBack(): Boolean {
        if (binding?.sprintSmfVowifiWebview?.canGoBack() == true) {
            TreeLogger.debug("attemptGoBack(): Attempting to go back")
            binding?.sprintSmfVowifiWebview?.goBack()
            return true
        }

        return false
    }

    // Methods exposed to the page's JavaScript
    inner class JsBridge {
        @JavascriptInterface
        @Suppress("unused")
        // The JavaScript code invokes this method when the user presses the "Cancel" button
        // on the address entry screen.
        fun cancelButtonPressed() {
            TreeLogger.debug("cancelButtonPressed()")

            // Code 101 separates a cancel from the 102 used for load errors.
            mActivity.complete(101, true)
        }

        @JavascriptInterface
        @Suppress("unused")
        // The JavaScript code invokes this method when the user completes the data entry
        // on the address entry screen. We can now check and see the latest status.
        fun phoneServicesAccountStatusChanged() {
            TreeLogger.debug("phoneServicesAccountStatusChanged()")

            // Re-check the status of the WiFi Calling service
            mActivity.retrieveStatus()
        }
    }
}
