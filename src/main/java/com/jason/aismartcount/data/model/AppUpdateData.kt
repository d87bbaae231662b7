/*
 * Carries a version-check result from JSON, with SerializedName mapping the snake_case keys to the
 * Kotlin property names.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class AppUpdateData(
    @SerializedName("latest_version")
    val latestVersion: String,
    @SerializedName("need_update")
    val needUpdate: Boolean,
    val mandatory: Boolean,
    val message: String,
    @SerializedName("download_url")
    val downloadUrl: String
)
