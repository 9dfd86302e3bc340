/*
 * Reply with a success flag, a screen list defaulting to empty, and error text.
 */
package com.tortelio.studio.tv

data class ScreenListResponse(
    val ok: Boolean,
    val pantallas: List<TvScreen> = emptyList(),
    val error: String? = null
)
