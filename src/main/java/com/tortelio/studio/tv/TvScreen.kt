/*
 * Holds one screen record as deserialized by Gson, with @SerializedName mapping the JSON's Spanish
 * keys onto English property names, while nombre and orientacion keep their names. Optional data
 * such as background, preview and wall placement sits in nullable fields with null defaults.
 * updateRequestedAt is nullable but has no default, so building a TvScreen in Kotlin needs an
 * explicit value for it.
 */
package com.tortelio.studio.tv

import com.google.gson.annotations.SerializedName

data class TvScreen(
    val id: Int,
    @SerializedName("empresa_id") val companyId: Int,
    val nombre: String,
    val orientacion: String,
    @SerializedName("esta_activa") val isActive: Boolean,
    @SerializedName("empresa_nombre") val companyName: String,
    @SerializedName("empresa_logo_url") val companyLogoUrl: String? = null,
    @SerializedName("fondo_tipo") val backgroundType: String? = null,
    @SerializedName("fondo_valor") val backgroundValue: String? = null,
    @SerializedName("fondo_color") val backgroundColor: String? = null,
    @SerializedName("preview_url") val previewUrl: String? = null,
    @SerializedName("actualizacion_solicitada_en") val updateRequestedAt: String?,
    @SerializedName("en_uso") val inUse: Boolean = false,
    @SerializedName("dispositivo_en_uso") val deviceInUse: String? = null,
    @SerializedName("muro_id") val wallId: Int? = null,
    @SerializedName("muro_nombre") val wallName: String? = null,
    @SerializedName("muro_fila") val wallRow: Int? = null,
    @SerializedName("muro_columna") val wallColumn: Int? = null
)
