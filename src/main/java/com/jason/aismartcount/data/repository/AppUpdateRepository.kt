/*
 * Asks the update service, through the shared Retrofit client, whether a newer Android build
 * exists for the given version, and returns the answer as a Result instead of throwing.
 */
package com.jason.aismartcount.data.repository

import com.jason.aismartcount.data.api.ApiService
import com.jason.aismartcount.data.api.RetrofitClient
import com.jason.aismartcount.data.model.AppUpdateData
import com.jason.aismartcount.data.model.AppUpdateResponse
import java.io.IOException

class AppUpdateRepository {
    private val apiService: ApiService = RetrofitClient.apiService

    suspend fun checkAppUpdate(currentVersion: String): Result<AppUpdateData> {
        return try {
            val response = apiService.checkAppUpdate("android", currentVersion)
            if (response.isSuccessful) {
                val body: AppUpdateResponse? = response.body()
                // A body counts as success only when it is present and its code is 200; a missing
                // body or any other code becomes a failure carrying the server message or a
                // fallback text.
                if (body != null && body.code == 200) {
                    // A 200 reply whose data is null is still reported as a failure.
                    val updateData = body.data
                        ?: return Result.failure(IOException("更新数据为空"))
                    Result.success(updateData)
                } else {
                    Result.failure(IOException(body?.message ?: "检查更新失败"))
                }
            } else {
                Result.failure(IOException(response.body()?.message ?: "检查更新失败"))
            }
        } catch (e: Exception) {
            // Any exception from the call is returned as a failure rather than thrown.
            Result.failure(e)
        }
    }
}
