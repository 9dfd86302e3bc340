/*
 * Reply carrying a success flag, an optional screen state and optional error text.
 */
package com.tortelio.studio.tv

data class PingResponse(
    val ok: Boolean,
    val pantalla: ScreenState?,
    val error: String? = null
)
