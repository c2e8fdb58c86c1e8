package unnamed

import com.belvafen.yfbpd.util.LogUtils

/**
 * Error log written as prefix + message through LogUtils.error (logcat). Callers use both names.
 */
object ErrorLogger {
    fun log(prefix: String, message: String?, exception: Exception?) {
        LogUtils.error(prefix + message, exception)
    }

    fun logError(prefix: String, message: String?, exception: Exception?) {
        log(prefix, message, exception)
    }
}
