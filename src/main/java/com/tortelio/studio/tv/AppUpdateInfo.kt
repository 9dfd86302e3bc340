package com.tortelio.studio.tv

import com.google.gson.annotations.SerializedName

/**
 * The newest version that the backend offers (api/tv/version), and where its package lies.
 */
data class AppUpdateInfo(
    @SerializedName("version_name") val versionName: String,
    @SerializedName("version_code") val versionCode: Long,
    val url: String
)
