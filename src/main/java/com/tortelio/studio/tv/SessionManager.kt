/*
 * Stores the TV client's login session and chosen screen in a private SharedPreferences file. Each
 * property's getter reads its key and its setter writes with apply(). Missing strings read back as
 * empty, a missing screen id as 0 and orientation as "horizontal", so callers never get null.
 * hasSession depends only on the stored cookie, saveUser copies user fields in, and the clear
 * methods remove either the session keys or, through clearAll, also the CredentialStore.
 */
package com.tortelio.studio.tv

import android.content.Context

class SessionManager(private val context: Context) {
    /**
     * Every property below shares this one file, so each key name must stay distinct.
     */
    private val prefs = context.getSharedPreferences("qmenu_tv_session", Context.MODE_PRIVATE)

    // The server address is fixed, unless the JVM property SERVER_URL_PROPERTY names another (runs
    // and tests against a local backend); assigning only drops any previously stored override.
    var serverUrl: String
        get() = System.getProperty(SERVER_URL_PROPERTY) ?: SERVER_URL
        set(value) {
            prefs.edit().remove("server_url").apply()
        }

    var sessionCookie: String
        get() = prefs.getString("session_cookie", "").orEmpty()
        set(value) = prefs.edit().putString("session_cookie", value).apply()

    var userName: String
        get() = prefs.getString("user_name", "").orEmpty()
        set(value) = prefs.edit().putString("user_name", value).apply()

    var roleName: String
        get() = prefs.getString("role_name", "").orEmpty()
        set(value) = prefs.edit().putString("role_name", value).apply()

    var activeScreenId: Int
        get() = prefs.getInt("screen_id", 0)
        set(value) = prefs.edit().putInt("screen_id", value).apply()

    var activeScreenName: String
        get() = prefs.getString("screen_name", "").orEmpty()
        set(value) = prefs.edit().putString("screen_name", value).apply()

    var activeScreenOrientation: String
        get() = prefs.getString("screen_orientation", "horizontal").orEmpty()
        set(value) = prefs.edit().putString("screen_orientation", if (value == "vertical") "vertical" else "horizontal").apply()

    var lastUpdateSignal: String
        get() = prefs.getString("last_update", "").orEmpty()
        set(value) = prefs.edit().putString("last_update", value).apply()

    /**
     * A cookie made only of whitespace counts as no session.
     */
    fun hasSession(): Boolean = sessionCookie.isNotBlank()

    fun saveUser(user: TvUser) {
        userName = user.nombre
        roleName = user.roleName
    }

    fun clearSession() {
        // Once these keys are removed, the getters return their defaults, so hasSession() turns
        // false and activeScreenId reads 0.
        prefs.edit()
            .remove("session_cookie")
            .remove("user_name")
            .remove("role_name")
            .remove("screen_id")
            .remove("screen_name")
            .remove("screen_orientation")
            .remove("last_update")
            .apply()
    }

    fun clearAuth() {
        clearSession()
    }

    fun clearAll() {
        clearSession()
        CredentialStore(context).clear()
    }

    companion object {
        const val SERVER_URL = "https://tv-backend.example/public/"
        const val SERVER_URL_PROPERTY = "qmenu.server.url"
    }
}
