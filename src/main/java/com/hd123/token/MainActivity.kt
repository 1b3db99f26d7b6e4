/*
 * Hosts a Crosswalk web view that loads a bundled HTML page and exposes this activity to its
 * scripts, which call postMessage with a method name, JSON params and a handler id. Replies go
 * back to the page through window.onMessageReceive(handler, result, error). A scanner request gets
 * a generated request code that maps to its handler in requestMap. The code is used to check the
 * camera permission, start QRScannerActivity and, when the result arrives, find the handler to
 * answer. requestMap is saved with the instance state so pending handlers survive recreation, and
 * lifecycle events are passed on to the web view.
 */
package com.hd123.token

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import com.hd123.token.network.http.update.UpdateMgr
import com.hd123.token.util.GsonUtil
import com.qianfan123.fire.main.log.LogModel
import com.qianfan123.fire.main.log.Logger
import java.util.HashMap
import java.util.Random
import org.xwalk.core.JavascriptInterface
import org.xwalk.core.XWalkPreferences
import org.xwalk.core.XWalkResourceClient
import org.xwalk.core.XWalkUIClient
import org.xwalk.core.XWalkView
import pub.devrel.easypermissions.EasyPermissions

class MainActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {

    private var splashImage: ImageView? = null
    private var webView: XWalkView? = null
    private val JSNAME = "webApi"
    private val requestMap = HashMap<String, String>()

    /**
     * 向JS回调消息
     */
    private fun callJsBack(method: String, ret: String?, error: String) {
        // Each argument is escaped before it goes inside single quotes, so a quote or newline in a
        // result cannot end the JS string literal early; for example it's becomes it\'s.
        val callback = String.format("window.onMessageReceive('%s','%s','%s')",
                escapeJs(method), escapeJs(ret), escapeJs(error))

        // View.post queues the evaluation on the UI thread, so this can be called from any thread.
        webView!!.post {
            webView!!.evaluateJavascript(callback) { println(it) }
        }
    }

    /**
     * Escapes a value for use inside a single-quoted JS string literal.
     */
    private fun escapeJs(value: String?): String? {
        // Backslashes are doubled first; doing it after the quote step would double the backslash
        // just added before each quote. A null value stays null, which String.format writes as
        // null.
        return value
                ?.replace("\\", "\\\\")
                ?.replace("'", "\\'")
                ?.replace("\n", "\\n")
                ?.replace("\r", "\\r")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Only codes built by the scanner branch of postMessage start with "123", so other
            // successful results are ignored here.
            if (requestCode.toString().startsWith("123")) {
                val ret = data.getStringExtra("result")
                val callKey = requestMap[requestCode.toString()]!!
                callJsBack(callKey, ret, "")
                requestMap.remove(requestCode.toString())
            }
        } else requestMap.remove(requestCode.toString())?.let { callJsBack(it, null, "cancel") }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (savedInstanceState?.getSerializable("requestMap") as Map<String, String>?)?.let { requestMap.putAll(it) }
        setContentView(R.layout.activity_main)
        StorageMgr.init(this)
        splashImage = findViewById(R.id.splashImage) as ImageView
        XWalkPreferences.setValue("remote-debugging", true)
        XWalkPreferences.setValue("enable-javascript", true)

        webView = findViewById(R.id.webView) as XWalkView

        // Page scripts reach this activity's @JavascriptInterface methods as webApi, for example
        // webApi.postMessage.
        webView!!.addJavascriptInterface(this, JSNAME)
        webView!!.clearCache(true)

        webView!!.setUIClient(object : XWalkUIClient(webView) {

            override fun onConsoleMessage(view: XWalkView, message: String, lineNumber: Int, sourceId: String, messageType: XWalkUIClient.ConsoleMessageType): Boolean {
                // DEBUG and INFO messages go to local logging, and ERROR messages are sent with
                // their line and source. Other types only reach the default handler.
                if (XWalkUIClient.ConsoleMessageType.DEBUG == messageType) {
                    Logger.debug(message)
                } else if (XWalkUIClient.ConsoleMessageType.INFO == messageType) {
                    Logger.info(message)
                } else if (XWalkUIClient.ConsoleMessageType.ERROR == messageType) {
                    val logInfo = LogModel()
                    logInfo.message = message
                    logInfo.line = lineNumber
                    logInfo.fileName = sourceId
                    Logger.send(logInfo, false)
                }
                return super.onConsoleMessage(view, message, lineNumber, sourceId, messageType)
            }

            override fun onPageLoadStopped(view: XWalkView, url: String, status: XWalkUIClient.LoadStatus) {
                super.onPageLoadStopped(view, url, status)
            }
        })
        webView?.setResourceClient(object : XWalkResourceClient(webView) {

            override fun onLoadFinished(view: XWalkView?, url: String?) {
                super.onLoadFinished(view, url)
                // The splash image covers the web view until the page has finished loading.
                splashImage?.visibility = View.GONE
            }
        })
        webView!!.loadUrl("file:///android_asset/index.html", null)

        // Started here and stopped in onDestroy before the activity is torn down.
        UpdateMgr.getInstance(this).startUpdateTask()
    }

    override fun onDestroy() {
        UpdateMgr.getInstance(this).stopUpdateTask()
        super.onDestroy()
        webView!!.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        webView!!.onNewIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Timers are paused and the view hidden while the activity is in the background; onResume
        // undoes both.
        webView!!.pauseTimers()
        webView!!.onHide()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        // Resumes the scan with the same request code after the camera permission is granted, so
        // the handler stored under that code still matches.
        if (requestCode.toString().startsWith("123")) {
            startActivityForResult(Intent(this, QRScannerActivity::class.java), requestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onResume() {
        super.onResume()
        webView!!.resumeTimers()
        webView!!.onShow()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("requestMap", requestMap)
    }

    fun onScan(requestCode: Int) {
        // If the permission is missing, it is requested with this request code, and
        // onPermissionsGranted then starts the scanner.
        if (EasyPermissions.hasPermissions(this, "android.permission.CAMERA")) {
            startActivityForResult(Intent(this, QRScannerActivity::class.java), requestCode)
        } else {
            EasyPermissions.requestPermissions(this, "需要相机权限", requestCode, "android.permission.CAMERA")
        }
    }

    @JavascriptInterface
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    fun postMessage(method: String, params: String, handler: String) {
        // params must be a JSON object. Its values arrive untyped and each branch casts the keys
        // it reads.
        val paramsMap = GsonUtil.parse(params, Map::class.java) as Map<String, Any>
        if (method == "open") {
            if (paramsMap["module"] == "scanner") {
                // nextInt(100) gives 0 to 99, so codes run from "1230" to "12399"; 42 gives
                // "12342". The same string is the requestMap key and, parsed, the activity request
                // code.
                val requestCode = "123" + Random().nextInt(100)
                requestMap[requestCode] = handler
                onScan(requestCode.toInt())
            }
        } else if (method == "getPref") {
            val value = StorageMgr.get(paramsMap["key"] as String)
            // Replies with the stored value for the key; setPref replies with an empty result once
            // the value is stored, and an unknown method gets no reply.
            callJsBack(handler, value, "")
        } else if (method == "getVersion") {
            callJsBack(handler, "1.1.18", "")
        } else if (method == "setPref") {
            val key = paramsMap["key"] as String
            val value = paramsMap["value"] as String
            StorageMgr.set(key, value)
            callJsBack(handler, "", "")
        }
    }
}
