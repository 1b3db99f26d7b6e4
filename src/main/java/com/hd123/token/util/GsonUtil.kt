/*
 * Parses a JSON string into the given class with a new Gson.
 */
package com.hd123.token.util

import com.google.gson.Gson

object GsonUtil {
    fun <T> parse(json: String, clazz: Class<T>): T = Gson().fromJson(json, clazz)
}
