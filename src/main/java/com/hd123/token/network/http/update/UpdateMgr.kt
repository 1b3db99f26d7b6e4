/*
 * Checks whether the JSON at the update_url resource names a version newer than the installed one,
 * and if so opens its url in a viewing activity. The check runs at once and then hourly on a
 * daemon timer thread named UpdateMgr. Any failure is swallowed until the next run. getInstance
 * keeps one instance per application context.
 */
package com.hd123.token.network.http.update

import android.content.*
import android.net.Uri
import com.hd123.token.R
import com.hd123.token.util.GsonUtil
import java.net.URL
import java.util.Timer
import kotlin.concurrent.timer

class UpdateMgr private constructor(private val context: Context) {
    private var timer: Timer? = null

    fun startUpdateTask() {
        timer = timer("UpdateMgr", true, 0, 3600000) { check() }
    }

    fun stopUpdateTask() {
        timer?.cancel()
    }

    private fun check() {
        try {
            val info = GsonUtil.parse(URL(context.getString(R.string.update_url)).readText(), Map::class.java)
            if (order(info["version"] as String) > order(context.packageManager.getPackageInfo(context.packageName, 0).versionName!!)) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info["url"] as String)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Pads each dot-separated part to nine digits so that string comparison orders versions: 1.2
     * gives 000000001000000002, which sorts above 1.1.18's 000000001000000001000000018.
     */
    private fun order(version: String) = version.split('.').joinToString("") { "%09d".format(it.toInt()) }

    companion object {
        private var instance: UpdateMgr? = null

        fun getInstance(context: Context) = instance?.takeIf { it.context === context.applicationContext }
                ?: UpdateMgr(context.applicationContext).also { instance = it }
    }
}
