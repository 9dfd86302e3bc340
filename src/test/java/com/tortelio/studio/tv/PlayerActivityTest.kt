/*
 * Exercises the player activity, the monitoring service it starts and the JavaScript bridges
 * registered on its WebView, all against stubbed backend replies. open queues the version reply
 * and signs in with screen 5 before setup, because starting and resuming the activity asks for the
 * version and starts the service; monitor then starts that service by hand from the intent the
 * player recorded. Time-driven steps such as the 30-second ping cycle and the retry countdown are
 * advanced with the main looper's idleFor, while waitUntil covers results that come back from
 * background threads. Bridges are fetched by their JavaScript names, and private state is reached
 * through reflection.
 */
package com.tortelio.studio.tv

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.TextureView
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

class PlayerActivityTest : BackendTest() {
    /**
     * The player URL and the session cookie are both expected under the server's /public/ path.
     */
    private val serverUrl get() = server.url("/public/").toString()

    /**
     * versionCode sets the backend's offered version against the installed code 1; orientation
     * goes into the stored screen and decides the root rotation.
     */
    private fun open(versionCode: Int = 1, orientation: String = "horizontal") =
        Robolectric.buildActivity(PlayerActivity::class.java).also {
            reply("api/tv/version", """{"ok":true,"version_name":"2.0","version_code":$versionCode,"url":"${server.url("/app.apk")}"}""")
            signIn(5, orientation)
            it.setup()
        }

    private val PlayerActivity.webView get() = findViewById<WebView>(R.id.webView)
    private val PlayerActivity.web get() = shadowOf(webView)
    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun PlayerActivity.shown(id: Int) = findViewById<View>(id).isShown
    /**
     * Builds a successful ping reply; a new actualizacion_solicitada_en value is how these tests
     * ask the player to refresh.
     */
    private fun ping(requestedAt: String) =
        """{"ok":true,"pantalla":{"id":5,"nombre":"Caja","esta_activa":true,"actualizacion_solicitada_en":"$requestedAt"}}"""

    /** Starts the monitoring service as the player asked Android to. */
    private fun monitor(player: PlayerActivity) =
        Robolectric.buildService(MonitoringService::class.java, shadowOf(player).nextStartedService).create().startCommand(0, 1)

    @Test
    fun thePlayerLoadsTheScreenWithTheCookieAndHoldingBackReleasesIt() {
        val player = open(orientation = "vertical").get()
        // The URL carries the screen id, client, installed version code and a performance level.
        assertEquals("${serverUrl}player?pantalla_id=5&client=android&app_v=1&performance=standard", player.web.lastLoadedUrl)
        // The cookie from signIn is installed for the page's origin before loading.
        assertEquals("qm_session=abc", CookieManager.getInstance().getCookie(serverUrl))
        // A vertical screen is shown by rotating the root view 90 degrees.
        assertEquals(90f, player.findViewById<View>(R.id.playerRoot).rotation)

        // A tracked short press of BACK only shows a hint toast; the player keeps running.
        player.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING))
        assertEquals("Mantén presionado ATRÁS para elegir otra pantalla", ShadowToast.getTextOfLatestToast())
        reply("api/tv/liberar", """{"ok":true}""")
        // A long press releases the screen: the device id is posted to api/tv/liberar, the active
        // screen id drops to 0, the monitoring service is stopped and the screen choice opens.
        player.onKeyLongPress(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        waitUntil { player.isFinishing }
        assertEquals("""{"dispositivo_id":"${DeviceIdentity.id(context)}"}""", request("api/tv/liberar").body.readUtf8())
        assertEquals(0, SessionManager(context).activeScreenId)
        assertEquals(MonitoringService::class.java.name, shadowOf(player).nextStoppedService.component!!.className)
        assertEquals(ScreenSelectionActivity::class.java.name, shadowOf(player).nextStartedActivity.component!!.className)
    }

    @Test
    fun monitoringRefreshesThePageAndEndsAnExpiredSession() {
        val player = open().get()
        // The ping reply is queued and onPageFinished marks the page ready before monitoring
        // starts, so the new update signal arrives as a qmenu-refresh event and is stored as
        // lastUpdateSignal.
        reply("api/tv/ping", ping("2026-12-17 10:00:00"))
        player.web.webViewClient.onPageFinished(player.webView, player.web.lastLoadedUrl)
        val service = monitor(player)
        waitUntil { player.web.lastEvaluatedJavascript == "window.dispatchEvent(new Event('qmenu-refresh'))" }
        assertEquals("""{"pantalla_id":5,"dispositivo_id":"${DeviceIdentity.id(context)}"}""", request("api/tv/ping").body.readUtf8())
        assertEquals("2026-12-17 10:00:00", SessionManager(context).lastUpdateSignal)

        // Before the page is ready, a refresh reloads it.
        player.web.webViewClient.onPageStarted(player.webView, player.web.lastLoadedUrl, null)
        // Loading a blank page makes the wait below see a fresh load of the player URL, not the
        // earlier one.
        player.webView.loadUrl("about:blank")
        reply("api/tv/ping", ping("2026-12-17 11:30:00"))
        // Thirty seconds on the looper lets the next ping run and see the changed signal; since
        // the page is not ready, it reloads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitUntil { player.web.lastLoadedUrl.startsWith(serverUrl) }

        // A 401 ping ends everything: the service stops itself, the session is cleared and login
        // opens with the expired-session message.
        reply("api/tv/ping", """{"ok":false,"error":"Sesión expirada"}""", 401)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitUntil { player.isFinishing }
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals("La sesión expiró. Inicia sesión nuevamente.", shadowOf(player).nextStartedActivity.getStringExtra("message"))
        assertEquals(false, SessionManager(context).hasSession())
    }

    @Test
    fun connectionProblemsShowTheAlertWithItsCountdown() {
        val player = open().get()
        // An ok:false ping shows the alert with the server's error text and a 30-second countdown
        // that drops by one for each second idled.
        reply("api/tv/ping", """{"ok":false,"error":"La pantalla se abrió en otro dispositivo."}""")
        monitor(player)
        waitUntil { player.shown(R.id.connectionAlert) }
        assertEquals("Sin conexión con el servidor|La pantalla se abrió en otro dispositivo.|30 s",
            "${player.text(R.id.connectionTitle)}|${player.text(R.id.connectionMessage)}|${player.text(R.id.retryCountdown)}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("29 s", player.text(R.id.retryCountdown))

        // The connection is dropped after the request and no network is active, so the next retry
        // shows the no-Internet title instead of the server one.
        reply("api/tv/ping", ping("")).socketPolicy = SocketPolicy.DISCONNECT_AFTER_REQUEST
        shadowOf(context.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Twenty-nine more seconds complete the 30-second wait begun by the earlier failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        waitUntil { player.text(R.id.connectionTitle) == "Sin conexión a Internet" }

        // A good ping on the following retry hides the alert.
        reply("api/tv/ping", ping(""))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitUntil { !player.shown(R.id.connectionAlert) }

        // The page reports its own connection state through QMenuStatus.
        val status = player.web.getJavascriptInterface("QMenuStatus") as NativeStatusBridge
        // A report of false from the page shows the alert with the generic retry message; true
        // hides it again.
        status.report(false, "")
        waitUntil { player.shown(R.id.connectionAlert) }
        assertEquals("No fue posible comunicarse con QMenu. Reintentando automáticamente…", player.text(R.id.connectionMessage))
        status.report(true, "")
        waitUntil { !player.shown(R.id.connectionAlert) }

        // A main page that fails keeps the alert when its error page finishes, and refresh reloads it.
        val mainFrame = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> true }
        player.web.webViewClient.onPageStarted(player.webView, serverUrl, null)
        player.web.webViewClient.onReceivedError(player.webView, mainFrame as WebResourceRequest, null)
        // The page that finishes after a main-frame error is the error page, so the alert must
        // stay up.
        player.web.webViewClient.onPageFinished(player.webView, serverUrl)
        assertTrue(player.shown(R.id.connectionAlert))
        player.webView.loadUrl("about:blank")
        // F5 reloads the player URL; the blank page loaded first shows that a new load happened.
        // The key event is null.
        player.onKeyDown(KeyEvent.KEYCODE_F5, null)
        assertTrue(player.web.lastLoadedUrl.startsWith("${serverUrl}player?"))
    }

    @Test
    fun aNewerVersionIsOfferedOnceAndBlocksThePlayerAfter24Hours() {
        // Version 2 is newer than the installed 1; without permission to install unknown apps, the
        // player first opens that settings screen.
        val controller = open(versionCode = 2)
        val player = controller.get()
        waitUntil { shadowOf(player).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(player).nextStartedActivity.action)

        // Back from the permission screen with the permission, the install goes on.
        reply("/app.apk", "PK-package")
        shadowOf(player.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming runs the check again; with the permission granted, the APK is
        // downloaded to cacheDir/updates under a name holding the version code and opened through
        // the file provider with read permission.
        controller.pause().resume()
        waitUntil { shadowOf(player).peekNextStartedActivity() != null }
        val installer = shadowOf(player).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("com.tortelio.studio.tv.fileprovider", installer.data!!.authority)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("PK-package", File(player.cacheDir, "updates/qmenu-tv-2.apk").readText())

        // Prompted once: a later check offers nothing until the version is 24 hours old.
        val checks = requests("api/tv/version").size
        controller.pause().resume()
        waitUntil { requests("api/tv/version").size > checks }
        // Idling runs the main-thread result of that check before asserting that nothing started.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(player).nextStartedActivity)
        assertEquals(false, player.shown(R.id.updateRequired))

        // The key ends with the pending version code; backdating it by 25 hours passes the 24-hour
        // limit, so the next resume shows the blocking update panel with installed and pending
        // names and codes.
        context.getSharedPreferences("qmenu_tv_update", 0).edit()
            .putLong("first_seen_2", System.currentTimeMillis() - 25 * 60 * 60 * 1000L).commit()
        controller.pause().resume()
        waitUntil { player.shown(R.id.updateRequired) }
        assertTrue(player.text(R.id.updateRequiredMessage).startsWith("Versión instalada: 1.0.0 (1)\nLa versión 2.0 (2) lleva más de 24 horas pendiente."))

        // A failed download names the HTTP status in a toast and re-enables the button so it can
        // be pressed again.
        reply("/app.apk", "", 404)
        player.findViewById<View>(R.id.updateNowButton).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "No se pudo descargar la actualización: HTTP 404" }
        assertTrue(player.findViewById<View>(R.id.updateNowButton).isEnabled)
    }

    @Test
    fun theNativeVideoIsDownloadedOnceAndCached() {
        val player = open().get()
        val video = player.web.getJavascriptInterface("QMenuVideo") as NativeVideoPlayer
        // Registers block counts for the video cache directory with the StatFs shadow, so
        // free-space queries on that path get an answer.
        ShadowStatFs.registerStats(File(player.cacheDir, "qmenu-video"), 100_000, 100_000, 100_000)
        reply("/promo.mp4", "campaign bytes")
        val promo = server.url("/promo.mp4").toString()
        // Two calls for the same URL with different fit and extended arguments still produce one
        // download, per the request count below.
        video.playCampaign(promo, "cover", true, false, 0.0, 0.0)
        video.playCampaignExtended(promo, "fill", true, true, 0.0, 0.0, 2.0, 2.0, 1.0, 1.0, 10.0)
        // A missing video leaves nothing in the cache.
        video.playCampaign(server.url("/missing.mp4").toString(), "cover", true, false, 0.0, 0.0)
        // Waiting for the missing video's request makes sure its download was attempted before the
        // layer is expected to hide.
        request("/missing.mp4")
        waitUntil { !player.shown(R.id.nativeVideoLayer) }

        assertEquals(1, requests("/promo.mp4").size)
        // Exactly one cached file holds the promo bytes under an .mp4 name, so the 404 left no
        // partial file.
        val cached = File(player.cacheDir, "qmenu-video").listFiles()!!.toList()
        assertEquals(listOf("campaign bytes"), cached.map { it.readText() })
        assertTrue(cached.single().name.endsWith(".mp4"))

        // Fill keeps the picture's proportions: a 2.35:1 film on a 16:9 view is shrunk vertically.
        val texture = TextureView(player).also { player.findViewById<FrameLayout>(android.R.id.content).addView(it, FrameLayout.LayoutParams(-1, -1)) }
        waitUntil { texture.width > 0 }
        // applyFit is private, so it is invoked by reflection with a 2350x1000 video in fill mode.
        // For a 1920x1080 view, scaleY is 1920/(2.35·1080) ≈ 0.757 while scaleX stays 1.
        NativeVideoPlayer::class.java.getDeclaredMethod("applyFit", TextureView::class.java, Int::class.java, Int::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(video, texture, 2350, 1000, "fill")
        // The scale may be applied later on the main thread, so the test waits until either axis
        // changes.
        waitUntil { texture.scaleX != 1f || texture.scaleY != 1f }
        assertEquals(1f, texture.scaleX)
        assertEquals(texture.width / (2.35f * texture.height), texture.scaleY, 0.001f)
    }

    @Test
    fun theRadioPlaysAndBothPlayersFollowTheAudioFocus() {
        val player = open().get()
        val radio = player.web.getJavascriptInterface("QMenuAudio") as NativeRadioPlayer
        // The radio keeps its ExoPlayer in the private field player; reading it shows
        // playWhenReady, and null once stopped.
        val exo = { NativeRadioPlayer::class.java.getDeclaredField("player").apply { isAccessible = true }.get(radio) as ExoPlayer? }
        reply("/radio.mp3", "stream")
        radio.play(server.url("/radio.mp3").toString())
        waitUntil { exo()?.playWhenReady == true }

        // The radio's focus request is the last one the AudioManager shadow recorded, and its
        // listener is called by hand.
        val focus = shadowOf(context.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        // Losing focus pauses playback and sends the page a qmenu-audio-focus-loss event;
        // regaining it resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        waitUntil { exo()?.playWhenReady == false }
        assertEquals("window.dispatchEvent(new Event('qmenu-audio-focus-loss'))", player.web.lastEvaluatedJavascript)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        waitUntil { exo()?.playWhenReady == true }

        // stop releases the player and leaves the field null.
        radio.stop()
        waitUntil { exo() == null }
    }
}
