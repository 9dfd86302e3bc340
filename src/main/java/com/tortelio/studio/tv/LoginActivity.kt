/*
 * Shows an email and password sign-in screen, prefilled from CredentialStore, and posts the pair
 * to the login endpoint through ApiClient. A well-formed success stores the user in
 * SessionManager, saves the credentials and opens ScreenSelectionActivity; any failure re-enables
 * the button and shows a message. ApiClient.initialize runs first in onCreate, before any request
 * can be made. Keyboard handling brings up the soft keyboard on click and focus, and chains Next
 * to the password field and Done to login.
 */
package com.tortelio.studio.tv

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.google.gson.Gson
import com.tortelio.studio.tv.databinding.ActivityLoginBinding

class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding
    val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ApiClient.initialize(this)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A message passed in the launching intent's "message" extra is shown on entry; without
        // one the label is empty.
        binding.error.text = intent.getStringExtra("message").orEmpty()

        val store = CredentialStore(this)
        val saved = store.read()
        binding.email.setText(saved?.email.orEmpty())
        binding.password.setText(saved?.password.orEmpty())

        configureNativeKeyboard()
        binding.loginButton.setOnClickListener { login() }
        (if (binding.email.text.isNullOrBlank()) binding.email else binding.loginButton).requestFocus()
    }

    private fun configureNativeKeyboard() {
        listOf(binding.email, binding.password).forEach { field ->
            field.showSoftInputOnFocus = true
            // Clicking a field that already has focus fires no focus change, so this listener
            // covers that case.
            field.setOnClickListener { showNativeKeyboard(field) }
            // The keyboard request is posted 180 ms after focus is gained instead of being made
            // inside the callback.
            field.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) field.postDelayed({ showNativeKeyboard(field) }, 180)
            }
        }
        // Returning true consumes Next; returning false leaves every other action to default
        // handling.
        binding.email.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_NEXT) {
                binding.password.requestFocus()
                true
            } else false
        }
        binding.password.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) {
                login()
                true
            } else false
        }
    }

    private fun showNativeKeyboard(field: View) {
        val input = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        input.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Email is trimmed but the password is not, so its spaces are kept; a blank value in either
     * stops before any network call.
     */
    private fun login() {
        val email = binding.email.text.toString().trim()
        val password = binding.password.text.toString()
        if (email.isBlank() || password.isBlank()) {
            binding.error.text = "Completa correo y contraseña."
            return
        }
        val session = SessionManager(this)
        // The session is cleared before the request, so a failed login leaves no stored user
        // behind.
        session.clearSession()
        setLoading(true)
        ApiClient.post("api/auth/login", gson.toJson(mapOf("email" to email, "clave" to password)), object : ApiClient.ResultCallback {
            override fun onSuccess(body: String) = runOnUiThread {
                // A parse exception becomes null instead of propagating.
                val response = runCatching { gson.fromJson(body, LoginResponse::class.java) }.getOrNull()
                if (response == null) {
                    showError("Respuesta inválida del servidor.")
                    return@runOnUiThread
                }
                // A reply with ok true but no usuario is still rejected; the server's error text
                // is preferred over the generic one.
                if (!response.ok || response.usuario == null) {
                    showError(response.error ?: "Respuesta de sesión inválida.")
                    return@runOnUiThread
                }
                session.saveUser(response.usuario)
                // Credentials are saved only after success, so the next launch prefills a working
                // pair.
                CredentialStore(this@LoginActivity).save(email, password)
                Diagnostics.log(this@LoginActivity, "Inicio de sesión correcto para ${response.usuario.email}")
                startActivity(Intent(this@LoginActivity, ScreenSelectionActivity::class.java))
                finish()
            }

            override fun onError(code: Int, message: String) = runOnUiThread {
                // A 401 gets a fixed message; other codes show the message ApiClient supplied.
                showError(if (code == 401) "Credenciales incorrectas." else message)
            }
        })
    }

    private fun setLoading(value: Boolean) {
        binding.loginButton.isEnabled = !value
        binding.progress.isVisible = value
        // Entering and leaving the loading state both clear the error text, so showError must set
        // its text after calling this.
        binding.error.text = ""
    }

    fun showError(message: String) {
        setLoading(false)
        binding.error.text = message
        Diagnostics.log(this, "Error de acceso: $message")
    }
}
