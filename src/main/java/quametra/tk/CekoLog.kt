/*
 * Wraps android.util.Log so that each call is sent only when the current level reaches that call's
 * threshold: errors at 2 and above, warnings at 4 and above, debug at 5 and above.
 */
package quametra.tk

import android.util.Log

object CekoLog {

    private const val TAG = "AreaGPS"
    private const val ERROR_LEVEL = 2
    private const val DEBUG_LEVEL = 5
    private const val WARNING_LEVEL = 4
    var ALL_ENABLED = 6
    /**
     * Defaults to the warning level, so debug output stays off until setLogLevel is given 5 or
     * more, for example ALL_ENABLED.
     */
    private var LOG_LEVEL = WARNING_LEVEL

    fun setLogLevel(logLevel: Int) {
        LOG_LEVEL = logLevel
    }

    fun d(msg: String) {
        if (LOG_LEVEL >= DEBUG_LEVEL)
            Log.d(TAG, msg)
    }

    fun d(tag: String, msg: String) {
        if (LOG_LEVEL >= DEBUG_LEVEL)
            Log.d(tag, msg)
    }

    fun d(msg: String, t: Throwable) {
        if (LOG_LEVEL >= DEBUG_LEVEL)
            Log.d(TAG, msg, t)
    }

    fun d(tag: String, msg: String, t: Throwable) {
        if (LOG_LEVEL >= DEBUG_LEVEL)
            Log.d(tag, msg, t)
    }

    fun w(tag: String, msg: String) {
        if (LOG_LEVEL >= WARNING_LEVEL)
            Log.w(tag, msg)
    }

    fun w(tag: String, msg: String, t: Throwable) {
        if (LOG_LEVEL >= WARNING_LEVEL)
            Log.w(tag, msg, t)
    }

    fun e(tag: String, msg: String) {
        if (LOG_LEVEL >= ERROR_LEVEL)
            Log.e(tag, msg)
    }

    fun e(tag: String, msg: String, t: Throwable) {
        if (LOG_LEVEL >= ERROR_LEVEL) {
            // An exception thrown by Log.e is caught and printed here instead of reaching the
            // caller.
            try {
                Log.e(tag, msg, t)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
