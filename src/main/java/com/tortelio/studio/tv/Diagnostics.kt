package com.tortelio.studio.tv

import android.content.Context
import android.util.Log

/**
 * Writes the app's diagnostic lines to the Android log under one tag.
 */
object Diagnostics {
    private const val TAG = "QMenuTV"

    fun log(context: Context, message: String) {
        Log.i(TAG, "[${context.javaClass.simpleName}] $message")
    }
}
