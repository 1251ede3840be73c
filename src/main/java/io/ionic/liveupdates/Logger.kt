package io.ionic.liveupdates

import android.util.Log

/**
 * Writes the library's messages to the Android log under one tag, only while logging is enabled.
 */
internal object Logger {

    private const val TAG = "LiveUpdates"

    var loggingEnabled = false

    fun debug(message: String) {
        if (loggingEnabled) Log.d(TAG, message)
    }

    fun info(message: String) {
        if (loggingEnabled) Log.i(TAG, message)
    }

    fun error(message: String) {
        if (loggingEnabled) Log.e(TAG, message)
    }
}
