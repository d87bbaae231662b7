/*
 * Wraps the share-reward status and claim endpoints and returns each outcome as a Result, so
 * failures come back as values instead of thrown exceptions. A non-2xx response becomes a
 * ShareRewardApiException built from the parsed error body. A claim also fails on an empty body or
 * on a body code other than 0 or 200.
 */
package com.jason.aismartcount.data.repository

import com.google.gson.Gson
import com.jason.aismartcount.data.api.ApiService
import com.jason.aismartcount.data.api.RetrofitClient
import com.jason.aismartcount.data.model.ShareRewardClaimRequest
import com.jason.aismartcount.data.model.ShareRewardClaimResponse
import com.jason.aismartcount.data.model.ShareRewardStatusData
import retrofit2.Response

class ShareRewardRepository(
    private val apiService: ApiService = RetrofitClient.apiService,
    private val gson: Gson = Gson(),
) {

    suspend fun getStatus(): Result<ShareRewardStatusData?> = runCatching {
        val response = apiService.getShareRewardStatus()
        if (!response.isSuccessful) {
            throw apiException(response)
        }
        // A 2xx response with no body or no data succeeds with null.
        response.body()?.data
    }

    suspend fun claim(request: ShareRewardClaimRequest): Result<ShareRewardClaimResponse> = runCatching {
        val response = apiService.claimShareReward(request)
        if (!response.isSuccessful) {
            throw apiException(response)
        }
        val body = response.body()
            ?: throw ShareRewardApiException(
                apiCode = response.code(),
                message = "领奖响应为空",
            )
        // A null code counts as success; a failure here carries the body code as apiCode, not the
        // HTTP status.
        if (body.code != null && body.code !in setOf(0, 200)) {
            throw ShareRewardApiException(
                apiCode = body.code,
                message = body.message ?: "领取奖励失败",
            )
        }
        body
    }

    private fun apiException(response: Response<*>): ShareRewardApiException {
        // The error body is read only once here, and its text is reused for every message below.
        val errorText = response.errorBody()?.string().orEmpty()
        if (errorText.isBlank()) {
            return ShareRewardApiException(
                apiCode = response.code(),
                message = "请求失败 (${response.code()})",
            )
        }
        return runCatching {
            // Nested detail keys win over top-level ones: {"detail":{"code":"E1","message":"m"}}
            // gives errorCode "E1" and message "m". Gson reads an untyped number such as 42 as a
            // Double, so it arrives as the text "42.0".
            val root = gson.fromJson(errorText, Map::class.java)!!
            val detail = root["detail"] as? Map<*, *>
            val code = (detail?.get("code") ?: root["code"])?.toString()
            val message = (detail?.get("message") ?: root["message"] ?: errorText).toString()
            ShareRewardApiException(
                apiCode = response.code(),
                message = message,
                errorCode = code,
            )
        }.getOrElse {
            ShareRewardApiException(
                apiCode = response.code(),
                message = errorText,
            )
        }
    }
}
