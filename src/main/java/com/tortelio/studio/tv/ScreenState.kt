/*
 * Screen state as parsed by Gson. The annotations map snake_case JSON keys to these properties,
 * and the timestamp and wall fields are nullable.
 */
package com.tortelio.studio.tv

import com.google.gson.annotations.SerializedName

data class ScreenState(
    val id: Int,
    val nombre: String,
    @SerializedName("esta_activa") val isActive: Boolean,
    @SerializedName("actualizado_en") val updatedAt: String?,
    @SerializedName("actualizacion_solicitada_en") val updateRequestedAt: String?,
    @SerializedName("muro_id") val wallId: Int? = null,
    @SerializedName("muro_version") val wallVersion: Long? = null,
    @SerializedName("muro_actualizado_en") val wallUpdatedAt: String? = null
)
