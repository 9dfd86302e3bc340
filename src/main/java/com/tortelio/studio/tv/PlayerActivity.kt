/*
 * Hosts the full-screen signage player: it loads the server's player page for the chosen screen in
 * a WebView and exposes native audio, video and status bridges to that page. Broadcasts,
 * remote-control keys and WebView callbacks all feed into refresh and showConnection, which share
 * the pageReady and mainFrameFailed flags to choose between a soft in-page refresh and a full
 * reload. A missing session or screen sends the user back before any view exists, so later
 * callbacks check that binding is initialized. Update checks run at start, hourly and on resume,
 * and installs wait for the install permission.
 */
package com.tortelio.studio.tv

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.tortelio.studio.tv.databinding.ActivityPlayerBinding

/**
 * Every view access goes through binding, which stays uninitialized when onCreate redirects early;
 * code that may run after such a redirect guards on ::binding.isInitialized.
 */
class PlayerActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPlayerBinding
    private lateinit var session: SessionManager
    private lateinit var appUpdater: AppUpdateManager
    private lateinit var audioManager: AudioManager
    private lateinit var nativeVideo: NativeVideoPlayer
    private lateinit var pendingUpdate: AppUpdateInfo
    /**
     * True only after a main-frame load finished without error; refresh uses it to decide between
     * a JavaScript event and a full reload.
     */
    private var pageReady = false
    /**
     * Set by a main-frame error so the following onPageFinished, which belongs to the error page,
     * does not mark the page ready.
     */
    private var mainFrameFailed = false
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Set when an install was blocked by the missing permission, so onResume can resume the
     * install once the user returns from the settings screen.
     */
    private var waitingInstallPermission = false
    /**
     * Mirrors the download callback so onResume does not hide the progress bar or re-enable the
     * button mid-download.
     */
    private var updateDownloading = false
    private val nativeRadio by lazy { NativeRadioPlayer(this) }
    /**
     * Only full or transient loss pauses playback and only a full gain resumes it; other focus
     * changes such as ducking fall through the when and do nothing.
     */
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        runOnUiThread {
            if (!::binding.isInitialized) return@runOnUiThread
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    nativeRadio.pauseForFocus(); nativeVideo.pauseForFocus()
                    // The page receives the same change as a window event, so web-side players can
                    // pause alongside the native ones.
                    binding.webView.evaluateJavascript("window.dispatchEvent(new Event('qmenu-audio-focus-loss'))", null)
                }

                AudioManager.AUDIOFOCUS_GAIN -> {
                    nativeRadio.resumeForFocus(); nativeVideo.resumeForFocus()
                    binding.webView.evaluateJavascript("window.dispatchEvent(new Event('qmenu-audio-focus-gain'))", null)
                }
            }
        }
    }
    private val retryHandler = Handler(Looper.getMainLooper())
    private var retrySeconds = 30
    /**
     * Only rewrites the countdown label and reschedules itself every second, wrapping from 1 back
     * to 30; e.g. 2 shows "1 s", the next tick shows "30 s".
     */
    private val retryTicker = object : Runnable {
        override fun run() {
            retrySeconds = if (retrySeconds <= 1) 30 else retrySeconds - 1
            binding.retryCountdown.text = "$retrySeconds s"
            retryHandler.postDelayed(this, 1000)
        }
    }
    /**
     * Shares retryHandler with the countdown, so removeCallbacks(retryTicker) leaves it running
     * while onDestroy's removeCallbacksAndMessages(null) stops both.
     */
    private val updateTicker = object : Runnable {
        override fun run() { checkForUpdate(); retryHandler.postDelayed(this, 60 * 60 * 1000L) }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A null intent or action returns before any branch runs; unknown actions are ignored.
            when (intent?.action ?: return) {
                "com.tortelio.studio.tv.REFRESH" -> refresh()
                "com.tortelio.studio.tv.CONNECTION" -> showConnection(
                    intent.getBooleanExtra("connected", false),
                    intent.getStringExtra("message").orEmpty())
                "com.tortelio.studio.tv.SESSION_EXPIRED" -> returnToLogin(intent.getStringExtra("message").orEmpty())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ApiClient.initialize(this)
        session = SessionManager(this)
        appUpdater = AppUpdateManager(this)
        // A missing session or a screen id below 1 means nothing to play, so this hands off to
        // MainActivity before the layout is inflated.
        if (!session.hasSession() || session.activeScreenId < 1) {
            startActivity(Intent(this, MainActivity::class.java)); finish(); return
        }

        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        configureScreenRotation()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requestMediaAudioFocus()
        immersive()
        // A no-op callback swallows back presses so the player cannot be left by accident; leaving
        // goes through a long back press instead.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = Unit
        })

        CookieManager.getInstance().setAcceptCookie(true)
        // The session cookie is set before the first loadUrl so the initial player request is
        // already authenticated.
        CookieManager.getInstance().setCookie(session.serverUrl, session.sessionCookie)
        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            offscreenPreRaster = true
        }
        // Needs binding, so it runs only after setContentView.
        invalidateWebCacheAfterUpgrade()
        nativeVideo = NativeVideoPlayer(this, binding.nativeVideoLayer)
        // The bridges are added before loadUrl because a WebView only exposes added interfaces to
        // pages loaded afterwards.
        binding.webView.addJavascriptInterface(nativeRadio, "QMenuAudio")
        binding.webView.addJavascriptInterface(nativeVideo, "QMenuVideo")
        binding.webView.addJavascriptInterface(NativeStatusBridge(this), "QMenuStatus")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.webView.setRendererPriorityPolicy(
                WebView.RENDERER_PRIORITY_IMPORTANT, true)
        }
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                pageReady = false
                mainFrameFailed = false
                binding.connectionLoading.visibility = View.VISIBLE
                binding.refreshHint.visibility = View.VISIBLE
            }

            // Hides the loading indicators in both cases; the connection alert is cleared only for
            // a successful load.
            override fun onPageFinished(view: WebView?, url: String?) {
                // After a main-frame error this is the error page finishing: the alert stays and
                // pageReady stays false, so a refresh reloads the URL.
                pageReady = !mainFrameFailed
                binding.connectionLoading.visibility = View.GONE
                binding.refreshHint.visibility = View.GONE
                if (pageReady) showConnection(true, "")
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Subresource failures are ignored; only a failed main document marks the page as
                // not ready and shows the alert.
                if (request?.isForMainFrame == true) {
                    pageReady = false
                    mainFrameFailed = true
                    binding.connectionLoading.visibility = View.GONE
                    showConnection(false, "No se pudo cargar el contenido")
                }
            }

            // Returning true tells the WebView the app handled the renderer's death, so the
            // process is not killed; the dead WebView is unusable, hence the activity is recreated
            // from scratch.
            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?
            ): Boolean {
                Diagnostics.log(this@PlayerActivity,
                    "El proceso gráfico se reinició por presión de memoria")
                runOnUiThread { recreate() }
                return true
            }
        }

        binding.updateNowButton.setOnClickListener {
            if (::pendingUpdate.isInitialized) installUpdate(pendingUpdate)
        }
        binding.webView.loadUrl(playerUrl())
        ContextCompat.startForegroundService(this,
            Intent(this, MonitoringService::class.java).putExtra("screen_id", session.activeScreenId))
        Diagnostics.log(this, "Reproductor abierto: ${playerUrl()}")
        checkForUpdate()
        // Schedules the hourly re-check after the immediate one above.
        retryHandler.postDelayed(updateTicker, 60 * 60 * 1000L)
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter().apply {
            addAction("com.tortelio.studio.tv.REFRESH")
            addAction("com.tortelio.studio.tv.CONNECTION")
            addAction("com.tortelio.studio.tv.SESSION_EXPIRED")
        }
        // Registered not exported, so only broadcasts from within the app reach the receiver; it
        // is paired with the unregister in onStop.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onResume() {
        super.onResume()
        if (::binding.isInitialized) {
            binding.webView.onResume()
            // A download still running keeps its progress and the disabled button.
            if (!updateDownloading) {
                binding.updateProgress.visibility = View.GONE
                binding.updateNowButton.isEnabled = true
            }
            // Coming back after granting install permission resumes the pending install instead of
            // running a fresh check.
            if (waitingInstallPermission && appUpdater.canInstallPackages()) {
                waitingInstallPermission = false
                if (::pendingUpdate.isInitialized) installUpdate(pendingUpdate)
            } else {
                checkForUpdate()
            }
        }
    }

    override fun onPause() { if (::binding.isInitialized) binding.webView.onPause(); super.onPause() }
    /**
     * runCatching absorbs the exception unregisterReceiver throws when the receiver is not
     * currently registered.
     */
    override fun onStop() { runCatching { unregisterReceiver(receiver) }; super.onStop() }
    override fun onDestroy() {
        // Clears the countdown, the hourly update check and any pending refresh-hint hide so none
        // of them run against a destroyed activity.
        retryHandler.removeCallbacksAndMessages(null)
        nativeRadio.destroy()
        if (::nativeVideo.isInitialized) nativeVideo.destroy()
        releaseMediaAudioFocus()
        if (::binding.isInitialized) { binding.webView.stopLoading(); binding.webView.destroy() }
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) immersive() }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = when (keyCode) {
        // Starting tracking on the first, non-repeated press lets the system deliver
        // onKeyLongPress; back is always consumed.
        KeyEvent.KEYCODE_BACK -> { event?.takeIf { it.repeatCount == 0 }?.startTracking(); true }
        KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        KeyEvent.KEYCODE_F5 -> { refresh(); true }
        KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_PROG_BLUE -> { openScreenList(); true }
        else -> super.onKeyDown(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean =
        if (keyCode == KeyEvent.KEYCODE_BACK) { openScreenList(); true }
        else super.onKeyLongPress(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A short, tracked, uncancelled back press only shows a hint that holding back opens
            // the screen list.
            if (event?.isTracking == true && !event.isCanceled) Toast.makeText(this,
                "Mantén presionado ATRÁS para elegir otra pantalla", Toast.LENGTH_SHORT).show()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Builds the player address by appending "player" directly to serverUrl, so that value must
     * already end in a separator. For screen 7, version code 42 on a low-RAM device the query
     * becomes pantalla_id=7&client=android&app_v=42&performance=low.
     */
    private fun playerUrl(): String {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val lowMemory = activityManager.isLowRamDevice
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
        return "${session.serverUrl}player?pantalla_id=${session.activeScreenId}&client=android" +
            "&app_v=$versionCode&performance=${if (lowMemory) "low" else "standard"}"
    }

    /**
     * Clears the WebView disk cache once per installed version code, storing the code in private
     * preferences; the default of 0 makes the first run clear it as well.
     */
    private fun invalidateWebCacheAfterUpgrade() {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val currentVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
        }
        val runtimePreferences = getSharedPreferences("qmenu_runtime", MODE_PRIVATE)
        if (runtimePreferences.getLong("web_cache_version", 0L) == currentVersion) return
        binding.webView.clearCache(true)
        runtimePreferences.edit().putLong("web_cache_version", currentVersion).apply()
        Diagnostics.log(this, "Caché WebView renovado para la versión $currentVersion")
    }

    /**
     * When the page is ready, the hint is shown briefly and hidden after 1200 ms; otherwise the
     * reload's onPageFinished hides it.
     */
    private fun refresh() {
        binding.refreshHint.visibility = View.VISIBLE
        if (pageReady) {
            // Con la página ya cargada, se pide al contenido que se actualice sin recargar el WebView.
            binding.webView.evaluateJavascript(
                "window.dispatchEvent(new Event('qmenu-refresh'))", null)
            retryHandler.postDelayed({
                if (::binding.isInitialized) binding.refreshHint.visibility = View.GONE
            }, 1200)
        } else binding.webView.loadUrl(playerUrl())
        Diagnostics.log(this, "Actualización de contenido solicitada sin reiniciar el reproductor")
    }

    /**
     * Wrapped in runOnUiThread so callers on other threads can use it. Removing the ticker first
     * keeps repeated calls from stacking several countdowns.
     */
    private fun showConnection(connected: Boolean, message: String) = runOnUiThread {
        retryHandler.removeCallbacks(retryTicker)
        if (connected) {
            binding.connectionAlert.visibility = View.GONE
        } else {
            // A message containing "Internet" gets the offline title and a fixed text; otherwise a
            // blank message gets the generic server text and any other message is shown as given.
            val internet = message.contains("Internet", ignoreCase = true)
            binding.connectionTitle.text = if (internet) "Sin conexión a Internet" else "Sin conexión con el servidor"
            binding.connectionMessage.text = if (internet)
                "Mostrando la última versión guardada. Reintentando automáticamente…"
            else if (message.isBlank())
                "No fue posible comunicarse con QMenu. Reintentando automáticamente…"
            else message
            // Each new alert restarts the countdown at 30 and posts the first tick one second
            // later.
            retrySeconds = 30
            binding.retryCountdown.text = "30 s"
            binding.connectionAlert.visibility = View.VISIBLE
            retryHandler.postDelayed(retryTicker, 1000)
        }
    }

    /**
     * The monitoring service is stopped before the release request, and both success and error
     * lead to finishScreen, so the screen list opens even when the server cannot be reached.
     */
    private fun openScreenList() {
        stopService(Intent(this, MonitoringService::class.java))
        val json = Gson().toJson(mapOf("dispositivo_id" to DeviceIdentity.id(this)))
        ApiClient.post("api/tv/liberar", json, object : ApiClient.ResultCallback {
            override fun onSuccess(body: String) = runOnUiThread { finishScreen() }
            override fun onError(code: Int, message: String) = runOnUiThread { finishScreen() }
        })
    }

    private fun finishScreen() {
        // An id of 0 fails the activeScreenId < 1 check in onCreate, so a restart of this activity
        // redirects instead of playing the old screen.
        session.activeScreenId = 0
        session.activeScreenName = ""
        session.activeScreenOrientation = "horizontal"
        startActivity(Intent(this, ScreenSelectionActivity::class.java)); finish()
    }

    private fun returnToLogin(message: String = "La sesión fue cerrada.") {
        // Clears the session and stops monitoring before LoginActivity opens with the message.
        session.clearSession(); stopService(Intent(this, MonitoringService::class.java))
        startActivity(Intent(this, LoginActivity::class.java).putExtra("message", message)); finish()
    }

    private fun checkForUpdate() {
        appUpdater.check { result ->
            runOnUiThread {
                // No available update ends the check with no UI change; otherwise the update is
                // kept in pendingUpdate for the button and for a later resume.
                val update = result.available ?: return@runOnUiThread
                pendingUpdate = update
                // An overdue update shows a blocking notice and moves focus to the button so a
                // remote's D-pad can press it.
                if (result.overdue) {
                    binding.updateRequiredMessage.text =
                        "Versión instalada: ${appUpdater.installedVersionName()} (${appUpdater.installedVersionCode()})\n" +
                        "La versión ${update.versionName} (${update.versionCode}) lleva más de 24 " +
                        "horas pendiente. Debes actualizar para continuar."
                    binding.updateRequired.visibility = View.VISIBLE
                    binding.updateNowButton.requestFocus()
                } else if (appUpdater.shouldPrompt(update)) {
                    // The update is marked as prompted before installing, so the next hourly or
                    // resume check can skip it when shouldPrompt says so.
                    appUpdater.markPrompted(update)
                    installUpdate(update)
                }
            }
        }
    }

    private fun installUpdate(update: AppUpdateInfo) {
        // Without permission the install stops here; onResume picks it up again through
        // waitingInstallPermission.
        if (!appUpdater.canInstallPackages()) {
            waitingInstallPermission = true
            appUpdater.requestInstallPermission()
            return
        }
        binding.updateProgress.visibility = View.VISIBLE
        binding.updateNowButton.isEnabled = false
        // The callback may report several states; only the final one with downloading false
        // re-enables the button and shows the message.
        appUpdater.downloadAndInstall(update) { downloading, message ->
            runOnUiThread {
                updateDownloading = downloading
                binding.updateProgress.visibility = if (downloading) View.VISIBLE else View.GONE
                binding.updateNowButton.isEnabled = !downloading
                if (!downloading) Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun requestMediaAudioFocus() {
        // Volume keys then adjust the media stream while the player is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        audioManager = getSystemService(AudioManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O the focus request object is kept so the same request can be abandoned
            // later; the grant result is not checked, and delayed gain arrives through the
            // listener.
            audioFocusRequest = AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(audioFocusListener).build()
                .also(audioManager::requestAudioFocus)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
    }

    private fun releaseMediaAudioFocus() {
        // Guards the early-redirect path where audio focus was never requested.
        if (!::audioManager.isInitialized) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let(audioManager::abandonAudioFocusRequest)
        } else {
            @Suppress("DEPRECATION") audioManager.abandonAudioFocus(audioFocusListener)
        }
    }

    private fun immersive() {
        // Hides both system bars with sticky immersion; onWindowFocusChanged reapplies it because
        // a swipe or dialog can bring the bars back.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    // En pantallas verticales el contenido se dimensiona con los lados del
    // display intercambiados y se rota 90°.
    private fun configureScreenRotation() {
        // For a 1920x1080 display the root becomes 1080 wide by 1920 tall, centered, and after the
        // 90° rotation it fills the landscape display.
        if (session.activeScreenOrientation != "vertical") return
        val metrics = resources.displayMetrics
        val width = maxOf(metrics.widthPixels, metrics.heightPixels)
        val height = minOf(metrics.widthPixels, metrics.heightPixels)
        binding.playerRoot.layoutParams = FrameLayout.LayoutParams(height, width, Gravity.CENTER)
        binding.playerRoot.rotation = 90f
        Diagnostics.log(this, "Salida vertical rotada 90 grados: ${height}x$width")
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only at the highest trim level is the WebView's in-memory cache dropped;
        // clearCache(false) keeps the disk files so content stays available offline.
        if (::binding.isInitialized && level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            binding.webView.clearCache(false)
        }
    }
}
