/*
 * Gson model of the login reply; inactivitySeconds reads the tiempo_inactividad_segundos field.
 */
package com.tortelio.studio.tv

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val ok: Boolean,
    val usuario: TvUser?,
    @SerializedName("tiempo_inactividad_segundos")
    val inactivitySeconds: Int = 1800,
    val error: String? = null
)
