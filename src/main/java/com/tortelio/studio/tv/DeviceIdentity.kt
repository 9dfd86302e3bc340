package com.tortelio.studio.tv

import android.content.Context
import java.util.UUID

/**
 * A stable id for this device: made once and kept in preferences across starts.
 */
object DeviceIdentity {
    fun id(context: Context): String {
        val prefs = context.getSharedPreferences("qmenu_tv_device", Context.MODE_PRIVATE)
        prefs.getString("device_id", null)?.let { return it }
        val created = "tv-" + UUID.randomUUID().toString()
        prefs.edit().putString("device_id", created).apply()
        return created
    }
}
