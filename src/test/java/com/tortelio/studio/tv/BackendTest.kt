package com.tortelio.studio.tv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app under Robolectric against a MockWebServer standing as the backend: replies are set
 * by path, and the app is pointed at it through SessionManager's server-URL property.
 */
@RunWith(RobolectricTestRunner::class)
abstract class BackendTest {
    val server = MockWebServer()
    val context get() = RuntimeEnvironment.getApplication()
    private val replies = ConcurrentHashMap<String, MockResponse>()
    val received = CopyOnWriteArrayList<RecordedRequest>()

    @Before
    fun startBackend() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                received += request
                return replies[pathOf(request)] ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        System.setProperty(SessionManager.SERVER_URL_PROPERTY, server.url("/public/").toString())
    }

    @After
    fun stopBackend() {
        server.shutdown()
        System.clearProperty(SessionManager.SERVER_URL_PROPERTY)
    }

    private fun pathOf(request: RecordedRequest) = request.path!!.substringBefore('?').removePrefix("/public/")

    /** Paths under the server URL go without it ("api/tv/ping"); others keep their slash ("/app.apk"). */
    fun reply(path: String, body: String, code: Int = 200, cookie: String? = null) =
        MockResponse().setResponseCode(code).setBody(body).apply { cookie?.let { setHeader("Set-Cookie", it) } }.also { replies[path] = it }

    fun signIn(screenId: Int = 0, orientation: String = "horizontal") = SessionManager(context).apply {
        sessionCookie = "qm_session=abc"
        userName = "Ana Torres"
        roleName = "Administrador"
        activeScreenId = screenId
        activeScreenOrientation = orientation
    }

    /** Idles the main looper until the condition holds, as replies come on OkHttp's threads. */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    fun requests(path: String) = received.filter { pathOf(it) == path }

    /** The last request to that path, once the backend has one. */
    fun request(path: String): RecordedRequest {
        waitUntil { requests(path).isNotEmpty() }
        return requests(path).last()
    }

    /** Starts the activity that the given one started, as Android would. */
    fun follow(from: Activity): Activity {
        val intent: Intent = shadowOf(from).nextStartedActivity ?: error("nothing started")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    inline fun <reified T : Activity> launch(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()
}
