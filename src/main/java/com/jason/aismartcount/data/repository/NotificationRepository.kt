package com.jason.aismartcount.data.repository

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jason.aismartcount.data.api.ApiService
import com.jason.aismartcount.data.api.RetrofitClient
import com.jason.aismartcount.data.model.OfficialNotificationItem
import java.io.IOException
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * 官方通知接口（返回原始 JSON，在此解析）：
 * 列表 `{"code":200,"data":{"items":[…],"total":n}}`，详情 `data` 为单条，未读数 `data.unread_count`。
 */
class NotificationRepository {
    private val apiService: ApiService = RetrofitClient.apiService

    suspend fun fetchNotifications(): Result<List<OfficialNotificationItem>> = runCatching {
        val data = envelopeData(apiService.getNotifications(), "获取通知列表失败")
        val items = if (data.isJsonArray) data else data.asJsonObject.get("items")
        items?.takeIf { it.isJsonArray }?.asJsonArray?.map { parseItem(it.asJsonObject) }.orEmpty()
    }

    suspend fun fetchUnreadCount(): Result<Int> = runCatching {
        envelopeData(apiService.getNotificationUnreadCount(), "获取未读数失败").asJsonObject.get("unread_count").asInt
    }

    suspend fun fetchNotificationDetail(id: String): Result<OfficialNotificationItem> = runCatching {
        parseItem(envelopeData(apiService.getNotificationDetail(id), "获取通知详情失败").asJsonObject)
    }

    suspend fun markNotificationRead(id: String): Result<Unit> = runCatching {
        envelopeData(apiService.markNotificationRead(id), "标记已读失败")
        Unit
    }

    /** HTTP 2xx、code 为 0 或 200（或缺省）时返回 data，否则以服务端 message 失败。 */
    private fun envelopeData(response: Response<ResponseBody>, fallback: String): JsonElement {
        val text = (if (response.isSuccessful) response.body() else response.errorBody())?.string().orEmpty()
        val root = runCatching { JsonParser.parseString(text) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
        val message = root?.string("message") ?: root?.string("detail")
        if (!response.isSuccessful) throw IOException(message ?: "$fallback: HTTP ${response.code()}")
        val code = root?.get("code")?.takeIf { it.isJsonPrimitive }?.asInt
        if (root == null || (code != null && code !in setOf(0, 200))) throw IOException(message ?: fallback)
        return root.get("data")?.takeUnless { it.isJsonNull } ?: JsonObject()
    }

    private fun parseItem(obj: JsonObject): OfficialNotificationItem {
        val id = obj.string("id") ?: throw IOException("通知缺少 id")
        return OfficialNotificationItem(
            id = id,
            title = obj.string("title").orEmpty(),
            content = obj.string("content").orEmpty(),
            type = obj.string("type"),
            createdAt = obj.string("created_at"),
            isRead = obj.get("is_read")?.takeIf { it.isJsonPrimitive }?.asBoolean,
            actionUrl = obj.string("action_url"),
            priority = obj.get("priority")?.takeIf { it.isJsonPrimitive }?.asInt,
        )
    }

    private fun JsonObject.string(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString
}
