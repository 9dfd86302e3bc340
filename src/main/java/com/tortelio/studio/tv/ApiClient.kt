package com.tortelio.studio.tv

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Sends the app's requests to SessionManager.serverUrl + path with the stored session cookie, and
 * keeps the cookie that a reply sets. Callbacks run on OkHttp's thread.
 */
object ApiClient {
    interface ResultCallback {
        fun onSuccess(body: String)
        fun onError(code: Int, message: String)
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private lateinit var context: Context

    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    fun get(path: String, callback: ResultCallback) = send(Request.Builder().get(), path, callback)

    fun post(path: String, json: String, callback: ResultCallback) =
        send(Request.Builder().post(json.toRequestBody("application/json; charset=utf-8".toMediaType())), path, callback)

    private fun send(builder: Request.Builder, path: String, callback: ResultCallback) {
        val session = SessionManager(context)
        builder.url(session.serverUrl + path)
        if (session.sessionCookie.isNotBlank()) builder.header("Cookie", session.sessionCookie)
        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // PlayerActivity words its alert by whether the message names Internet.
                callback.onError(0, if (isOnline()) "No se pudo conectar con el servidor." else "Sin conexión a Internet.")
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.use { it.body?.string().orEmpty() }
                // The cookie is kept as "name=value", without its attributes.
                response.headers("Set-Cookie").firstOrNull()?.substringBefore(';')?.let { session.sessionCookie = it }
                if (response.isSuccessful) callback.onSuccess(body)
                else callback.onError(response.code, errorOf(body) ?: "El servidor respondió con el código ${response.code}.")
            }
        })
    }

    private fun errorOf(body: String): String? = runCatching {
        JsonParser.parseString(body).asJsonObject.get("error")?.asString
    }.getOrNull()

    @Suppress("DEPRECATION")
    private fun isOnline(): Boolean =
        context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true
}
