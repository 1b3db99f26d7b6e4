// Stand-in for the maker's logging library: writes to android.util.Log.
package com.qianfan123.fire.main.log

import android.util.Log

class LogModel(var message: String? = null, var line: Int = 0, var fileName: String? = null)

object Logger {
    fun debug(message: String) = Log.d("Logger", message)
    fun info(message: String) = Log.i("Logger", message)
    fun send(log: LogModel, now: Boolean) = Log.e("Logger", "${log.fileName}:${log.line} ${log.message}")
}
