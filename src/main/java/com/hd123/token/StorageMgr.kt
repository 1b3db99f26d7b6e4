/*
 * Keeps string values in the private "webApi" SharedPreferences. init must run before get or set,
 * and get gives null for a missing key.
 */
package com.hd123.token

import android.content.*

object StorageMgr {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("webApi", Context.MODE_PRIVATE)
    }

    fun get(key: String) = prefs.getString(key, null)

    fun set(key: String, value: String) = prefs.edit().putString(key, value).apply()
}
