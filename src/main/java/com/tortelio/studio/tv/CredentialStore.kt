package com.tortelio.studio.tv

import android.content.Context

/**
 * The e-mail and password of the last successful sign-in, so the sign-in screen can be filled.
 */
class CredentialStore(context: Context) {
    data class Credentials(val email: String, val password: String)

    private val prefs = context.getSharedPreferences("qmenu_tv_credentials", Context.MODE_PRIVATE)

    fun read(): Credentials? {
        val email = prefs.getString("email", null) ?: return null
        return Credentials(email, prefs.getString("password", "").orEmpty())
    }

    fun save(email: String, password: String) {
        prefs.edit().putString("email", email).putString("password", password).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
