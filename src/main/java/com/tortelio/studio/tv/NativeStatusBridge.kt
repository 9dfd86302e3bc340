package com.tortelio.studio.tv

import android.app.Activity
import android.webkit.JavascriptInterface

/**
 * The page's "QMenuStatus": it reports whether it reaches the backend, and the player's connection
 * alert follows.
 */
class NativeStatusBridge(private val activity: Activity) {
    @JavascriptInterface
    fun report(connected: Boolean, message: String) {
        MonitoringService.sendConnection(activity, connected, message)
    }
}
