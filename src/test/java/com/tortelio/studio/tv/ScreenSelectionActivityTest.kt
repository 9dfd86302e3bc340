/*
 * Exercises the screen choice: loading the list from api/tv/pantallas, claiming a screen through
 * api/tv/seleccionar, the in-use confirmation dialog, retries, sign-out and the update button.
 * open queues the list and version replies and signs in before launching, because the activity
 * asks for both as it starts. Cards are found by searching the visible view tree for a text and
 * climbing to the RecyclerView's direct child, so assertions follow what is on screen rather than
 * adapter positions. Dialog buttons are looked up by id on the latest dialog.
 */
package com.tortelio.studio.tv

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.io.File
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ScreenSelectionActivityTest : BackendTest() {
    /**
     * A non-null device marks the screen en_uso and names it; for example, device "tv-sala" gives
     * "en_uso":true,"dispositivo_en_uso":"tv-sala", while null gives false and a JSON null.
     */
    private fun screen(id: Int, company: Int, name: String, orientation: String = "horizontal", active: Boolean = true, device: String? = null) =
        """{"id":$id,"empresa_id":$company,"nombre":"$name","orientacion":"$orientation","esta_activa":$active,""" +
            """"empresa_nombre":"Empresa $company","en_uso":${device != null},"dispositivo_en_uso":${device?.let { "\"$it\"" }}}"""

    /**
     * Three screens in two companies give one card in each state: free and horizontal, vertical
     * and in use by another device, and inactive.
     */
    private val screens = """{"ok":true,"pantallas":[${screen(1, 1, "Caja")},${screen(2, 2, "Vitrina", "vertical", device = "tv-sala")},""" +
        """${screen(3, 1, "Terraza", active = false)}]}"""

    private fun open(list: String = screens, versionCode: Int = 1): ScreenSelectionActivity {
        reply("api/tv/pantallas", list)
        reply("api/tv/version", """{"ok":true,"version_name":"1.$versionCode","version_code":$versionCode,"url":"${server.url("/app.apk")}"}""")
        signIn()
        return launch()
    }

    /**
     * Depth-first list of a view and all its descendants, with the view itself first.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())
    /**
     * Only shown TextViews count, so hidden labels never match.
     */
    private fun View.texts() = all().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
    /**
     * The text is present once the wait ends, so first finds it; climbing stops at the
     * RecyclerView's direct child, which is the clickable card.
     */
    private fun card(activity: ScreenSelectionActivity, name: String): View {
        waitUntil { activity.window.decorView.texts().contains(name) }
        var view = activity.window.decorView.all().first { it is TextView && it.text.toString() == name }
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }
    private fun dialogButton(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id)

    @Test
    fun choosingAFreeScreenClaimsItAndOpensThePlayer() {
        val activity = open()
        val caja = card(activity, "Caja")
        assertTrue(caja.texts().containsAll(listOf("Caja", "16:9", "DISPONIBLE", "QMENU")))
        val texts = activity.window.decorView.texts()
        // Company headers carry a count, two screens for company 1 and one for company 2, and
        // company 1 is listed first; vertical screens show 9:16 and the other states have their
        // own labels.
        assertTrue(texts.containsAll(listOf("Empresa 1", "2 pantallas", "Empresa 2", "1 pantalla", "9:16", "EN USO", "INACTIVA")))
        assertTrue(texts.indexOf("Empresa 1") < texts.indexOf("Empresa 2"))

        reply("api/tv/seleccionar", """{"ok":true,"pantalla":{"id":1,"nombre":"Caja","esta_activa":true}}""")
        // A free screen is claimed at once with its id and the device id; id, name and orientation
        // go into the session and the player opens.
        caja.performClick()
        waitUntil { activity.isFinishing }
        assertEquals("""{"pantalla_id":1,"dispositivo_id":"${DeviceIdentity.id(context)}"}""", request("api/tv/seleccionar").body.readUtf8())
        val session = SessionManager(context)
        assertEquals("1 Caja horizontal", "${session.activeScreenId} ${session.activeScreenName} ${session.activeScreenOrientation}")
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aRecycledCardKeepsNoImageFromItsPreviousScreen() {
        val activity = open()
        // The preview body is a real PNG read from the stubs directory and served for the first
        // item's preview_url.
        reply("files/caja.png", "").setBody(Buffer().write(File("stubs/files/preview-horizontal.png").readBytes()))
        val items = listOf("""{"nombre":"Caja","esta_activa":true,"preview_url":"files/caja.png"}""", """{"nombre":"Barra","esta_activa":true}""")
        // The adapter is driven directly with one holder, so binding item 1 reuses the view that
        // item 0 started loading into.
        val adapter = ScreenAdapter(items.map { Gson().fromJson(it, TvScreen::class.java) }) {}
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0)
        activity.setContentView(holder.itemView)
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        // Taking the preview request shows that its load was under way when the holder was rebound
        // to the item without a preview.
        request("files/caja.png")
        // The late reply for the first screen is let through to the view.
        repeat(50) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        // The late image is dropped: the view has no drawable and the placeholder shows.
        assertEquals(null, holder.binding.screenPreview.drawable)
        assertTrue(holder.binding.previewPlaceholder.isShown)
    }

    @Test
    fun aScreenInUseAsksFirstAndARefusedClaimIsShown() {
        val activity = open()
        // Clicking an inactive screen opens no dialog.
        card(activity, "Terraza").performClick()
        assertEquals(null, ShadowDialog.getLatestDialog())

        // An in-use screen first asks in a dialog naming the screen and its device; the secondary
        // button closes it without sending anything.
        card(activity, "Vitrina").performClick()
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.texts().let { "Vitrina" in it && it.any { text -> "tv-sala" in text } })
        dialogButton(R.id.dialogSecondary).performClick()
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing)
        val requests = server.requestCount

        reply("api/tv/seleccionar", """{"ok":false,"error":"La pantalla está inactiva."}""")
        card(activity, "Vitrina").performClick()
        // Clicking again only reopens the dialog, so the request count stays the same until the
        // primary button confirms.
        assertEquals(requests, server.requestCount)
        dialogButton(R.id.dialogPrimary).performClick()
        // A refused claim shows the server's error, keeps the activity open and leaves no active
        // screen.
        waitUntil { activity.findViewById<TextView>(R.id.message).isShown }
        assertEquals("La pantalla está inactiva.", activity.findViewById<TextView>(R.id.message).text.toString())
        assertEquals(false, activity.isFinishing)
        assertEquals(0, SessionManager(context).activeScreenId)
    }

    @Test
    fun anEmptyOrFailedListShowsTheMessageAndRetryLoadsAgain() {
        val activity = open("""{"ok":true,"pantallas":[]}""")
        val message = activity.findViewById<TextView>(R.id.message)
        waitUntil { message.isShown }
        assertEquals("No hay pantallas disponibles.", message.text.toString())

        // A failed load shows the server's error with a retry button, and a later successful retry
        // hides both.
        reply("api/tv/pantallas", """{"ok":false,"error":"Base de datos no disponible"}""", 500)
        activity.findViewById<View>(R.id.retryButton).performClick()
        waitUntil { message.text.startsWith("Base") }
        assertTrue(activity.findViewById<View>(R.id.retryButton).isShown)

        reply("api/tv/pantallas", screens)
        activity.findViewById<View>(R.id.retryButton).performClick()
        card(activity, "Caja")
        assertEquals(false, message.isShown || activity.findViewById<View>(R.id.retryButton).isShown)

        reply("api/tv/pantallas", """{"ok":false,"error":"Sesión expirada"}""", 401)
        // A 401 on the list reload started by the search button clears the session and returns to
        // login with the expired-session message.
        activity.findViewById<View>(R.id.searchButton).performClick()
        waitUntil { activity.isFinishing }
        assertEquals(false, SessionManager(context).hasSession())
        assertEquals("La sesión expiró. Inicia sesión nuevamente.", shadowOf(activity).nextStartedActivity.getStringExtra("message"))
    }

    @Test
    fun signingOutForgetsTheSessionAndTheCredentials() {
        // Credentials are saved first, so sign-out is seen to remove them as well.
        CredentialStore(context).save("ana@cafe.test", "clave 1")
        val activity = open()
        // The profile dialog shows the user and role names; its primary button signs out.
        activity.findViewById<View>(R.id.profileButton).performClick()
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.texts().containsAll(listOf("Ana Torres", "Administrador")))
        dialogButton(R.id.dialogPrimary).performClick()

        assertEquals(false, SessionManager(context).hasSession())
        assertEquals(null, CredentialStore(context).read())
        assertEquals(LoginActivity::class.java.name, follow(activity).javaClass.name)
    }

    @Test
    fun theUpdateButtonFollowsTheBackendsVersion() {
        val current = open()
        // The version request is taken before the click, so the check has been sent; with code 1
        // matching the installed one, the button reports the app is up to date and no badge shows.
        request("api/tv/version")
        current.findViewById<View>(R.id.updateButton).performClick()
        assertEquals("La aplicación está actualizada.", ShadowToast.getTextOfLatestToast())
        assertEquals(false, current.findViewById<View>(R.id.updateBadge).isShown)

        // A higher version code shows the badge, and the button first opens the unknown-sources
        // permission settings.
        val outdated = open(versionCode = 2)
        waitUntil { outdated.findViewById<View>(R.id.updateBadge).isShown }
        outdated.findViewById<View>(R.id.updateButton).performClick()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(outdated).nextStartedActivity.action)
    }
}
