/*
 * Maps a user JSON record through Gson; companyId and companyName may be null, and
 * SessionManager.saveUser stores nombre and roleName.
 */
package com.tortelio.studio.tv

import com.google.gson.annotations.SerializedName

data class TvUser(
    val id: Int,
    @SerializedName("empresa_id") val companyId: Int?,
    val nombre: String,
    val email: String,
    @SerializedName("rol_nombre") val roleName: String,
    @SerializedName("empresa_nombre") val companyName: String?,
    @SerializedName("es_administrador") val isAdmin: Boolean
)
