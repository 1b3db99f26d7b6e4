/*
 * Robolectric tests drive MainActivity through its WebView. They cover the page load and splash,
 * console forwarding to Logger, the webApi JavaScript bridge, the camera permission and QR scan
 * round trip, and the hourly update check against a local HTTP server. Bridge answers are read
 * back from the last JavaScript evaluated on the shadow WebView.
 */
package com.hd123.token

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.view.View
import android.webkit.*
import com.google.zxing.BarcodeFormat.QR_CODE
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpServer
import java.net.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch() = buildActivity(MainActivity::class.java).setup()
    private fun web(a: Activity) = shadowOf(a.findViewById<WebView>(R.id.webView))

    // Posts one bridge message with handle "h" and idles the main looper so the queued reply gets
    // evaluated. It returns the argument list of the last onMessageReceive call, such as
    // ('h','1.1.18','').
    private fun call(method: String, params: String, a: Activity = launch().get()): String? {
        (web(a).getJavascriptInterface("webApi") as MainActivity).postMessage(method, params, "h")
        ShadowLooper.idleMainLooper()
        return web(a).lastEvaluatedJavascript?.removePrefix("window.onMessageReceive")
    }

    @Test
    fun startShowsThePageUnderASplashAndFollowsTheActivity() {
        val c = launch()
        val web = web(c.get())
        val splash = c.get().findViewById(R.id.splashImage)!!
        assertEquals("file:///android_asset/index.html", web.lastLoadedUrl)
        assertEquals(View.VISIBLE, splash.visibility)
        web.webViewClient.onPageFinished(c.get().findViewById(R.id.webView) as WebView, "")
        assertEquals(View.GONE, splash.visibility)
        for (level in ConsoleMessage.MessageLevel.values()) web.webChromeClient.onConsoleMessage(ConsoleMessage("m", "a.js", 7, level))
        // Of the five levels TIP, LOG, WARNING, ERROR and DEBUG, the asserted lines are INFO (4),
        // INFO (4), ERROR (6) with file and line, and DEBUG (3); WARNING is expected to log
        // nothing.
        assertEquals("[4 m, 4 m, 6 a.js:7 m, 3 m]", ShadowLog.getLogsForTag("Logger").map { "${it.type} ${it.msg}" }.toString())
        c.pause().newIntent(Intent()).destroy()
        assertTrue(web.wasOnResumeCalled() && web.wasOnPauseCalled() && web.wasDestroyCalled())
    }

    @Test
    fun bridgeAnswersVersionAndPrefsEscaped() {
        assertEquals("('h','1.1.18','')", call("getVersion", "{}"))
        // The value holds a quote, a backslash and a newline, which getPref must answer escaped
        // for the JavaScript string literal.
        assertEquals("('h','','')", call("setPref", """{"key":"k","value":"a'b\\c\nd"}"""))
        assertEquals("""('h','a\'b\\c\nd','')""", call("getPref", """{"key":"k"}"""))
        // A key that was never set is answered as the text null.
        assertEquals("('h','null','')", call("getPref", """{"key":"x"}"""))
    }

    @Test
    fun scanAsksForTheCameraThenAnswersThePageEvenIfRecreated() {
        val c = launch()
        val a = c.get()
        val s = shadowOf(a)
        a.postMessage("open", """{"module":"scanner"}""", "h")
        val code = s.lastRequestedPermission.requestCode
        a.onRequestPermissionsResult(code, arrayOf(CAMERA), intArrayOf(0))
        val scan = s.nextStartedActivityForResult
        assertEquals(QRScannerActivity::class.java.name, scan.intent.component!!.className)
        val scanner = buildActivity(QRScannerActivity::class.java, scan.intent).setup().get()
        val camera = Camera.open()
        val (w, h) = camera.parameters.previewSize.run { width to height }
        val qr = QRCodeWriter().encode("hello", QR_CODE, w, h)
        // An all-zero frame is uniformly dark, so nothing decodes and the scanner must keep
        // running.
        scanner.onPreviewFrame(ByteArray(w * h * 3 / 2), camera)
        assertFalse(scanner.isFinishing)
        // Writes the QR matrix into the luminance plane, 0 for dark modules and -1 (byte 0xFF) for
        // light, and leaves the chroma bytes at 0.
        scanner.onPreviewFrame(ByteArray(w * h * 3 / 2) { if (it < w * h && qr[it % w, it / w]) 0 else -1 }, camera)
        // The result reaches a recreated activity, so the pending scan answer must survive
        // recreation. The next bridge call then finds it as the last evaluated script.
        shadowOf(c.recreate().get()).receiveResult(scan.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals("('h','hello','')", call("", "{}", c.get()))
    }

    @Test
    fun updateCheckOpensOnlyAHigherVersionUntilStopped() {
        val url = URL(getApplication().getString(R.string.update_url))
        // Serves the update JSON on the port and path taken from update_url, with the version
        // varied per loop pass.
        val server = HttpServer.create(InetSocketAddress(url.port), 0)
        var version = ""
        server.createContext(url.path) {
            it.sendResponseHeaders(200, 0)
            it.responseBody.use { out -> out.write("""{"version":"$version","url":"new"}""".toByteArray()) }
        }
        server.start()
        for (answer in listOf("1.2", "1.1.18", "1.1.9")) {
            version = answer
            val before = timers()
            val c = launch()
            val timer = (timers() - before).single()
            // TIMED_WAITING means the immediate check has finished and the timer is sleeping out
            // the hour, so the check's effect can be asserted after destroy.
            while (timer.state != Thread.State.TIMED_WAITING) Thread.yield()
            c.destroy()
            // Destroying the activity must cancel the timer so that its thread ends.
            assertFalse(timer.apply { join(9000) }.isAlive)
            // Only 1.2 is newer than the installed 1.1.18; the equal and lower answers must start
            // nothing.
            assertEquals(answer == "1.2", shadowOf(getApplication()).nextStartedActivity?.dataString == "new")
        }
        server.stop(0)
    }

    // Timer threads are found by the name that UpdateMgr gives them.
    private fun timers() = Thread.getAllStackTraces().keys.filter { it.name == "UpdateMgr" }
}
