/*
 * Share configuration with a generic title, description and URL, plus separate sets for WeChat
 * chats and Moments, copy-link text, an enabled flag, a version number and an update time.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so callers must handle any missing value; snake_case JSON keys map to
 * camelCase properties through SerializedName.
 */
data class ShareConfigData(
    val title: String?,
    val desc: String?,
    val url: String?,
    @SerializedName("wechat_title")
    val wechatTitle: String?,
    @SerializedName("wechat_desc")
    val wechatDesc: String?,
    @SerializedName("wechat_url")
    val wechatUrl: String?,
    @SerializedName("moments_title")
    val momentsTitle: String?,
    @SerializedName("moments_desc")
    val momentsDesc: String?,
    @SerializedName("moments_url")
    val momentsUrl: String?,
    @SerializedName("copy_link_text")
    val copyLinkText: String?,
    val enabled: Boolean?,
    val version: Int?,
    @SerializedName("updated_at")
    val updatedAt: String?
)
