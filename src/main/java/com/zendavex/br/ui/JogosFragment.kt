/*
 * Hosts a WebView that shows the bundled jogos.html page, with the panel base URL and app key
 * written into its script before each load. A GamesBridge, if one is set, is exposed to the page's
 * JavaScript as "Android". It can be set before or after the view exists, because both the setter
 * and onViewCreated attach it. A back press closes the page's channel modal only while the bridge
 * reports it open. The WebView is stopped, blanked and destroyed in onDestroyView.
 */
package com.zendavex.br.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.zendavex.br.BuildConfig
import com.zendavex.br.R
import org.json.JSONObject

class JogosFragment : Fragment() {

    private var webView: WebView? = null

    var gameBridge: GamesBridge? = null
        set(value) {
            field = value
            // Before the view is created webView is null, so the stored value is attached later in
            // onViewCreated.
            webView?.let { attachBridge(it, value) }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_jogos, container, false)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val wv = view.findViewById<WebView>(R.id.jogosWebView)
        webView = wv

        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
            loadsImagesAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            // Caching is turned off, so each load fetches page content afresh.
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        wv.setBackgroundColor(Color.TRANSPARENT)
        wv.webChromeClient = WebChromeClient()
        wv.webViewClient = WebViewClient()

        attachBridge(wv, gameBridge)
        wv.loadDataWithBaseURL("file:///android_asset/", buildHtml(), "text/html", "UTF-8", null)
    }

    /** Injeta base URL + chave no HTML local. */
    private fun buildHtml(): String {
        // Trailing slashes are removed, so a base ending in "/api/" becomes "/api".
        val base = BuildConfig.PANEL_BASE_URL.trim().trimEnd('/')
        // A missing asset gives a blank page instead of an uncaught IOException in onViewCreated.
        val template = runCatching { requireContext().assets.open("jogos.html").bufferedReader().use { it.readText() } }
            .getOrDefault("")
        // The lazy ".+?;" stops at the first semicolon, so only the assigned value is swapped.
        // JSONObject.quote wraps and escapes it as a valid JavaScript string literal. An empty
        // template gives an empty page.
        return template
            .replace(Regex("""var SERVER_BASE_URL = .+?;"""), "var SERVER_BASE_URL = ${JSONObject.quote(base)};")
            .replace(Regex("""var X_APP_KEY = .+?;"""), "var X_APP_KEY = ${JSONObject.quote(BuildConfig.APP_KEY)};")
    }

    private fun attachBridge(wv: WebView, bridge: GamesBridge?) {
        // Removing first means a new bridge replaces the old one, and a null bridge leaves nothing
        // exposed.
        wv.removeJavascriptInterface("Android")
        if (bridge != null) {
            wv.addJavascriptInterface(bridge, "Android")
        }
    }

    fun reloadPage() {
        // The HTML is rebuilt rather than reused, so the template is read and values are injected
        // again.
        webView?.loadDataWithBaseURL("file:///android_asset/", buildHtml(), "text/html", "UTF-8", null)
    }

    fun handleBack(): Boolean {
        // Returning false leaves the back press to the caller.
        val bridge = gameBridge ?: return false
        if (!bridge.isModalOpen()) return false
        // The existence check on window.hideChannelModal avoids a script error if the page has not
        // defined it.
        webView?.evaluateJavascript("window.hideChannelModal && window.hideChannelModal();", null)
        return true
    }

    override fun onDestroyView() {
        webView?.let { wv ->
            wv.stopLoading()
            // The page is stopped and replaced with a blank one before destroy frees the WebView.
            wv.loadUrl("about:blank")
            wv.removeAllViews()
            wv.destroy()
        }
        // Cleared so the setter, reloadPage and focusForTv no longer touch the destroyed WebView.
        webView = null
        super.onDestroyView()
    }

    fun focusForTv() {
        webView?.let { JogosTvFocus.focusWebView(it) }
    }
}
