// Stand-in for Crosswalk, which no registry serves: a WebView.
package org.xwalk.core

import android.content.*
import android.util.AttributeSet
import android.webkit.*

typealias JavascriptInterface = android.webkit.JavascriptInterface

object XWalkPreferences {
    /**
     * This stub ignores the value, unlike Crosswalk, where setValue sets a global preference.
     */
    fun setValue(key: String, value: Boolean) {}
}

open class XWalkUIClient(view: XWalkView?) {
    enum class ConsoleMessageType { DEBUG, INFO, WARNING, ERROR }
    enum class LoadStatus { FINISHED }

    open fun onConsoleMessage(view: XWalkView, message: String, lineNumber: Int, sourceId: String, messageType: ConsoleMessageType) = false
    open fun onPageLoadStopped(view: XWalkView, url: String, status: LoadStatus) {}
}

open class XWalkResourceClient(view: XWalkView?) {
    open fun onLoadFinished(view: XWalkView?, url: String?) {}
}

class XWalkView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    init {
        settings.javaScriptEnabled = true
    }

    fun setUIClient(client: XWalkUIClient) {
        webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage) = client.onConsoleMessage(this@XWalkView, m.message(), m.lineNumber(), m.sourceId(),
                    XWalkUIClient.ConsoleMessageType.valueOf(m.messageLevel().name.replace(Regex("TIP|LOG"), "INFO")))
        }
    }

    fun setResourceClient(client: XWalkResourceClient) {
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) = client.onLoadFinished(this@XWalkView, url)
        }
    }

    fun loadUrl(url: String, content: String?) = loadUrl(url)
    fun onHide() = onPause()
    fun onShow() = onResume()
    fun onDestroy() = destroy()
    fun onNewIntent(intent: Intent) = false
}
