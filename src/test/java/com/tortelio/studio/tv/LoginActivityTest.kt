/*
 * Drives the sign-in screen through its fields and button against stubbed backend replies, then
 * checks what the app kept. The login request finishes off the main thread, so each test waits for
 * a started activity or an error text before asserting. On success, three things are checked
 * together: the session's cookie and user fields, the saved credentials and the next activity.
 * Every failure path must leave both the session and the credential store empty.
 */
package com.tortelio.studio.tv

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginActivityTest : BackendTest() {
    /**
     * User object embedded in the successful login reply; its nombre and rol_nombre fields are
     * what the session is expected to expose as userName and roleName.
     */
    private val user = """{"id":7,"empresa_id":2,"nombre":"Ana Torres","email":"ana@cafe.test","rol_nombre":"Administrador","empresa_nombre":"Café","es_administrador":true}"""

    /**
     * setText replaces any earlier text, so the error test can submit several times on one
     * activity.
     */
    private fun submit(login: LoginActivity, email: String, password: String) {
        login.findViewById<EditText>(R.id.email).setText(email)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<Button>(R.id.loginButton).performClick()
    }

    @Test
    fun signInKeepsTheSessionAndOpensTheScreenChoice() {
        // The cookie given with the reply carries Path and HttpOnly attributes, but the session is
        // expected to keep only the name=value part, as the sessionCookie assertion shows.
        reply("api/auth/login", """{"ok":true,"usuario":$user}""", cookie = "qm_session=s3cr3t; Path=/; HttpOnly")
        // Without a session, MainActivity routes to login, and follow returns that activity, so
        // the cast holds.
        val login = follow(launch<MainActivity>()) as LoginActivity
        // The padded email checks trimming: the request body below has the email trimmed while the
        // password, with its inner space, is sent as typed.
        submit(login, " ana@cafe.test ", "clave 1")

        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals("""{"email":"ana@cafe.test","clave":"clave 1"}""", request("api/auth/login").body.readUtf8())
        val session = SessionManager(context)
        assertEquals("qm_session=s3cr3t", session.sessionCookie)
        assertEquals("Ana Torres/Administrador", "${session.userName}/${session.roleName}")
        assertEquals(CredentialStore.Credentials("ana@cafe.test", "clave 1"), CredentialStore(context).read())
        assertEquals(ScreenSelectionActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // Started again, the app goes straight to the screen choice.
        assertEquals(ScreenSelectionActivity::class.java.name, shadowOf(launch<MainActivity>()).nextStartedActivity.component!!.className)
    }

    @Test
    fun signInErrorsAreShownAndNothingIsKept() {
        val login = launch<LoginActivity>()
        val error = login.findViewById<TextView>(R.id.error)
        // An empty password is rejected locally: the message shows and requestCount stays 0.
        submit(login, "ana@cafe.test", "")
        assertEquals("Completa correo y contraseña.", error.text.toString())
        assertEquals(0, server.requestCount)

        // Each case is status, body and expected text: a 401 gets a fixed message whatever its
        // error field says, a non-JSON body gets the invalid-response message, and other ok:false
        // replies show the server's own error, whether sent with 200 or 503.
        val cases = listOf(
            Triple(401, """{"ok":false,"error":"No autorizado"}""", "Credenciales incorrectas."),
            Triple(200, "<html>mantenimiento</html>", "Respuesta inválida del servidor."),
            Triple(200, """{"ok":false,"error":"Usuario inactivo"}""", "Usuario inactivo"),
            Triple(503, """{"ok":false,"error":"Servidor en mantenimiento"}""", "Servidor en mantenimiento"))
        for ((code, body, shown) in cases) {
            reply("api/auth/login", body, code)
            submit(login, "ana@cafe.test", "mala")
            waitUntil { error.text.isNotEmpty() }
            assertEquals(shown, error.text.toString())
        }
        // Four failed attempts leave neither a session nor saved credentials.
        assertEquals(false, SessionManager(context).hasSession())
        assertEquals(null, CredentialStore(context).read())
    }

    @Test
    fun theSignInScreenShowsTheSavedCredentialsAndTheMessage() {
        // Credentials saved before launch prefill both fields, and the message extra is shown in
        // the error view.
        CredentialStore(context).save("ana@cafe.test", "clave 1")
        val login = launch<LoginActivity>(Intent(context, LoginActivity::class.java).putExtra("message", "La sesión fue cerrada."))
        assertEquals("ana@cafe.test", login.findViewById<EditText>(R.id.email).text.toString())
        assertEquals("clave 1", login.findViewById<EditText>(R.id.password).text.toString())
        assertEquals("La sesión fue cerrada.", login.findViewById<TextView>(R.id.error).text.toString())
    }
}
