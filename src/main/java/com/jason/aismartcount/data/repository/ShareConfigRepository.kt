/*
 * Fetches share texts and links from the API for a platform and scene, fills blank per-channel
 * fields from general ones, and keeps the result in memory. There is a single cached value,
 * whatever the platform or scene. Any failed or unusable response falls back to that cached value,
 * or to defaults when nothing is cached.
 */
package com.jason.aismartcount.data.repository

import com.jason.aismartcount.data.api.ApiService
import com.jason.aismartcount.data.api.RetrofitClient
import com.jason.aismartcount.data.model.ShareConfigData
import com.jason.aismartcount.data.model.ShareConfigResolved

class ShareConfigRepository(
    private val apiService: ApiService = RetrofitClient.apiService,
) {

    private var cached: ShareConfigResolved? = null

    suspend fun getShareConfig(
        platform: String = "android",
        scene: String = "camera_sidebar",
        forceRefresh: Boolean = false,
    ): ShareConfigResolved {
        // Without forceRefresh, any cached value is returned even if it was fetched for another
        // platform or scene.
        if (!forceRefresh) {
            cached?.let { return it }
        }

        return try {
            val response = apiService.getShareConfig(platform, scene)
            val body = response.body()
            val data = body?.data

            // All four checks must pass; a 2xx response with success false or null data still
            // counts as a failure.
            val resolved = if (response.isSuccessful && body != null && body.success && data != null) {
                mapResolved(data)
            } else {
                cached ?: ShareConfigResolved.defaults()
            }
            // A fallback is also cached here, so after a failed first call later calls return
            // defaults until forceRefresh is used; the catch branch below leaves the cache
            // unchanged.
            cached = resolved
            resolved
        } catch (_: Exception) {
            cached ?: ShareConfigResolved.defaults()
        }
    }

    private fun mapResolved(data: ShareConfigData): ShareConfigResolved {
        // Each channel field falls back to the general field, e.g. wechatTitle "  " with title
        // "Tally" gives "Tally"; copyLinkText falls back to the URL, and a missing enabled means
        // true.
        val fallbackTitle = data.title.orDefault(ShareConfigResolved.DEFAULT_TITLE)
        val fallbackDesc = data.desc.orDefault(ShareConfigResolved.DEFAULT_DESC)
        val fallbackUrl = data.url.orDefault("https://www.photo-tally.example")
        val enabled = data.enabled ?: true

        return ShareConfigResolved(
            enabled = enabled,
            wechatTitle = data.wechatTitle.orDefault(fallbackTitle),
            wechatDesc = data.wechatDesc.orDefault(fallbackDesc),
            wechatUrl = data.wechatUrl.orDefault(fallbackUrl),
            momentsTitle = data.momentsTitle.orDefault(fallbackTitle),
            momentsDesc = data.momentsDesc.orDefault(fallbackDesc),
            momentsUrl = data.momentsUrl.orDefault(fallbackUrl),
            copyLinkText = data.copyLinkText.orDefault(fallbackUrl),
            version = data.version,
            updatedAt = data.updatedAt,
        )
    }

    /**
     * Trims first, so " x " becomes "x", and null, empty or whitespace-only text becomes the
     * default.
     */
    private fun String?.orDefault(default: String): String =
        this?.trim().takeUnless { it.isNullOrBlank() } ?: default
}
