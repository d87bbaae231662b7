/*
 * Holds a fully resolved share configuration where every text field is non-null: separate title,
 * description and URL for the wechat and moments targets, plus copy-link text; only version and
 * updatedAt may be null.
 */
package com.jason.aismartcount.data.model

data class ShareConfigResolved(
    val enabled: Boolean,
    val wechatTitle: String,
    val wechatDesc: String,
    val wechatUrl: String,
    val momentsTitle: String,
    val momentsDesc: String,
    val momentsUrl: String,
    val copyLinkText: String,
    val version: Int?,
    val updatedAt: String?
) {
    companion object {
        const val DEFAULT_TITLE = "智能点数"
        const val DEFAULT_DESC = "拍照自动统计数量，免费好用"
        const val DEFAULT_URL = "https://www.tally-app.example"

        /**
         * Builds the fallback config: it is enabled, both targets use the same default title,
         * description and URL, copyLinkText is the URL, and there is no version.
         */
        fun defaults(): ShareConfigResolved = ShareConfigResolved(
            enabled = true,
            wechatTitle = DEFAULT_TITLE,
            wechatDesc = DEFAULT_DESC,
            wechatUrl = DEFAULT_URL,
            momentsTitle = DEFAULT_TITLE,
            momentsDesc = DEFAULT_DESC,
            momentsUrl = DEFAULT_URL,
            copyLinkText = DEFAULT_URL,
            version = null,
            updatedAt = null
        )
    }
}
