package com.tortelio.studio.tv

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.google.gson.Gson

/**
 * Started by the player: pings the backend for the playing screen every 30 seconds and tells the
 * player about the connection, refresh requests and an expired session.
 */
class MonitoringService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var screenId = 0
    private val pinger = object : Runnable {
        override fun run() {
            ping()
            handler.postDelayed(this, PING_INTERVAL_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ApiClient.initialize(this)
        screenId = intent?.getIntExtra("screen_id", 0)?.takeIf { it > 0 } ?: SessionManager(this).activeScreenId
        startInForeground()
        handler.removeCallbacks(pinger)
        handler.post(pinger)
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun startInForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Monitoreo de la pantalla", NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.qmenu_isotipo)
            .setContentTitle("Reproduciendo ${SessionManager(this).activeScreenName}")
            .setContentText("Conectado con el servidor")
            .setOngoing(true)
            .build()
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
    }

    private fun ping() {
        val session = SessionManager(this)
        val json = Gson().toJson(mapOf("pantalla_id" to screenId, "dispositivo_id" to DeviceIdentity.id(this)))
        ApiClient.post("api/tv/ping", json, object : ApiClient.ResultCallback {
            override fun onSuccess(body: String) {
                val reply = runCatching { Gson().fromJson(body, PingResponse::class.java) }.getOrNull()
                if (reply?.ok != true) return sendConnection(this@MonitoringService, false, reply?.error ?: "Respuesta inválida del servidor.")
                sendConnection(this@MonitoringService, true, "")
                val signal = reply.pantalla?.updateRequestedAt.orEmpty()
                if (signal != session.lastUpdateSignal) {
                    session.lastUpdateSignal = signal
                    sendBroadcast(Intent("com.tortelio.studio.tv.REFRESH").setPackage(packageName))
                }
            }

            override fun onError(code: Int, message: String) {
                if (code != 401) return sendConnection(this@MonitoringService, false, message)
                sendBroadcast(Intent("com.tortelio.studio.tv.SESSION_EXPIRED").setPackage(packageName)
                    .putExtra("message", "La sesión expiró. Inicia sesión nuevamente."))
                stopSelf()
            }
        })
    }

    companion object {
        private const val CHANNEL_ID = "monitoring"
        private const val NOTIFICATION_ID = 1
        private const val PING_INTERVAL_MS = 30_000L

        /** The player's receiver is not exported, so the broadcast names this package. */
        fun sendConnection(context: Context, connected: Boolean, message: String) {
            context.sendBroadcast(Intent("com.tortelio.studio.tv.CONNECTION").setPackage(context.packageName)
                .putExtra("connected", connected).putExtra("message", message))
        }
    }
}
