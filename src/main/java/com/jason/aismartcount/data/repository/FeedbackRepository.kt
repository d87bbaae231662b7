/*
 * Wraps the feedback API: it submits feedback with images, fetches the feedback list, a single
 * item and a message thread, and posts a reply. Every public method returns a Result, and any
 * thrown exception becomes a failure. Images are compressed to JPEG, written to a temp file,
 * uploaded as multipart one at a time, and their URLs are collected before the feedback request is
 * sent. The list, detail and message responses are read as raw strings and parsed with Gson. That
 * parsing accepts bare payloads or code/success/data envelopes, and both snake_case and camelCase
 * keys.
 */
package com.jason.aismartcount.data.repository

import android.graphics.Bitmap
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jason.aismartcount.data.api.ApiService
import com.jason.aismartcount.data.api.RetrofitClient
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.FeedbackItem
import com.jason.aismartcount.data.model.FeedbackMessageItem
import com.jason.aismartcount.data.model.FeedbackMessageRequest
import com.jason.aismartcount.data.model.FeedbackRequest
import com.jason.aismartcount.data.model.FeedbackResponse
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class FeedbackRepository(
    private val userManager: UserManager? = null
) {
    /**
     * Read from RetrofitClient once, when the repository is constructed.
     */
    private val apiService: ApiService = RetrofitClient.apiService

    /**
     * Uploads images in order before posting. A failed upload is dropped without notice, so the
     * feedback can go out with fewer images, or none, than were passed.
     */
    suspend fun submitFeedback(
        content: String,
        images: List<Bitmap>? = null
    ): Result<FeedbackResponse> {
        return try {
            // 1. 上传每张图片获取 URL
            val imageUrls = mutableListOf<String>()
            images?.forEach { bitmap ->
                val uploadResult = uploadImage(bitmap)
                // On failure the empty let returns Unit, which is non-null, so the add on the
                // right of the Elvis is skipped. On success exceptionOrNull() is null, so the URL
                // is added.
                uploadResult.exceptionOrNull()?.let {
                    // 跳过失败的图片，继续处理其余的
                } ?: imageUrls.add(uploadResult.getOrThrow())
            }

            // 2. 提交反馈
            val request = FeedbackRequest(
                content = content,
                images = imageUrls.takeIf { it.isNotEmpty() }
            )
            // Stays null, so no auth header is sent, when there is no userManager or it returns no
            // token. Of the calls here, only this one passes a header.
            val authHeader = userManager?.getToken()?.let { "Bearer $it" }
            val response = apiService.submitFeedback(authHeader, request)

            // An HTTP 2xx is not enough; the body's own code must also be 200. Once that check
            // passes, body() is non-null, so the !! below holds.
            if (response.isSuccessful && response.body()?.code == 200) {
                Result.success(response.body()!!)
            } else {
                Result.failure(Exception(response.body()?.message ?: "提交失败"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * A non-2xx status fails with the status code in the message. A blank body counts as an empty
     * list. Malformed JSON throws inside the parser and ends up in the catch.
     */
    suspend fun fetchFeedbackList(): Result<List<FeedbackItem>> {
        return try {
            val response = apiService.getFeedbackList()
            if (!response.isSuccessful) return Result.failure(IOException("获取反馈列表失败: HTTP ${response.code()}"))
            val body = response.body()?.string().orEmpty()
            if (body.isBlank()) return Result.success(emptyList())
            Result.success(parseFeedbackList(body))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun fetchFeedbackDetail(id: String): Result<FeedbackItem> {
        return try {
            val response = apiService.getFeedbackDetail(id)
            if (!response.isSuccessful) return Result.failure(IOException("获取反馈详情失败: HTTP ${response.code()}"))
            val root = JsonParser.parseString(response.body()?.string().orEmpty())
            // An object with a "data" key is treated as an envelope: its code/success are checked
            // and "data" is unwrapped. Any other root is taken as the item itself. asJsonObject
            // throws if the result is not an object.
            val item = (if (root.isJsonObject && root.asJsonObject.has("data")) {
                val obj = root.asJsonObject
                validateEnvelope(obj, "获取反馈详情失败")
                obj.get("data")
            } else {
                root
            }).asJsonObject
            Result.success(parseFeedbackItem(item))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Same flow as fetchFeedbackList, but it looks for message arrays and sorts the result by
     * timestamp.
     */
    suspend fun fetchFeedbackMessages(id: String): Result<List<FeedbackMessageItem>> {
        return try {
            val response = apiService.getFeedbackMessages(id)
            if (!response.isSuccessful) return Result.failure(IOException("获取反馈对话失败: HTTP ${response.code()}"))
            val body = response.body()?.string().orEmpty()
            if (body.isBlank()) return Result.success(emptyList())
            Result.success(parseFeedbackMessages(body))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Content is trimmed and sent without images. A blank success body gives success(null),
     * because the reply body may not echo the message back.
     */
    suspend fun sendFeedbackMessage(id: String, content: String): Result<FeedbackMessageItem?> {
        return try {
            val request = FeedbackMessageRequest(
                content = content.trim(),
                images = emptyList()
            )
            val response = apiService.sendFeedbackMessage(id, request)
            if (!response.isSuccessful) {
                val errorText = response.errorBody()?.string()
                // The error body's "message" or "detail" is preferred. Without either, the HTTP
                // code is reported.
                throw IOException(parseErrorMessage(errorText) ?: "发送失败: HTTP ${response.code()}")
            }
            val body = response.body()?.string().orEmpty()
            if (body.isBlank()) return Result.success(null)

            var element = JsonParser.parseString(body)
            if (element.isJsonObject && element.asJsonObject.has("data")) {
                val envelope = element.asJsonObject
                validateEnvelope(envelope, "发送失败")
                element = envelope.get("data")
            }
            // The reply may be the item itself, or the item wrapped under "message" or "item". If
            // none of these parses, the result is still a success with null, because the server
            // already accepted the send.
            val parsed = runCatching {
                if (element.isJsonObject && element.asJsonObject.has("message")) {
                    element = element.asJsonObject.get("message")
                } else if (element.isJsonObject && element.asJsonObject.has("item")) {
                    element = element.asJsonObject.get("item")
                }
                parseFeedbackMessageItem(element.asJsonObject)
            }.getOrNull()
            Result.success(parsed)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fails if the body code is not 200 or the returned URL is null or empty.
     */
    private suspend fun uploadImage(bitmap: Bitmap): Result<String> {
        return try {
            // 压缩到 500KB 内
            val (compressed, quality) = compressBitmap(bitmap, 500)
            val tempFile = File.createTempFile("feedback_", ".jpg")
            FileOutputStream(tempFile).use { out ->
                compressed.compress(Bitmap.CompressFormat.JPEG, quality, out)
            }

            val requestBody = tempFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
            val part = MultipartBody.Part.createFormData("file", tempFile.name, requestBody)

            // The finally block removes the temp file whether the upload returns or throws.
            val response = try { apiService.uploadImage(part) } finally { tempFile.delete() }

            if (response.isSuccessful && response.body()?.code == 200) {
                val imageUrl = response.body()?.data?.url
                if (imageUrl.isNullOrEmpty()) {
                    Result.failure(Exception("上传失败: URL为空"))
                } else {
                    Result.success(imageUrl)
                }
            } else {
                Result.failure(Exception(response.body()?.message ?: "上传失败"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Returns the bitmap to encode and the quality to use. Quality starts at 85 and drops by 10
     * while the encoded size is over the limit and quality is above 10: 85, 75, …, 15, 5. So 5 is
     * the lowest quality tried.
     */
    private fun compressBitmap(bitmap: Bitmap, maxSizeKB: Int): Pair<Bitmap, Int> {
        var quality = 85
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)

        // For the 500 passed by uploadImage this is 512000 bytes.
        val maxBytes = maxSizeKB * 1024
        while (stream.size() > maxBytes && quality > 10) {
            stream.reset()
            quality -= 10
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        }

        // Only the measured size is used here. The result is either the same bitmap or a scaled
        // copy, never re-encoded bytes, with the quality to encode it at.
        if (stream.size() <= maxBytes) return bitmap to quality

        // Scaling both sides by sqrt(max/size) cuts the pixel count by max/size. For example,
        // 2048000 bytes at the floor quality gives a ratio of 0.5, and 4000x3000 becomes
        // 2000x1500.
        val ratio = Math.sqrt(maxBytes.toDouble() / stream.size())
        val newWidth = (bitmap.width * ratio).toInt().coerceAtLeast(1)
        val newHeight = (bitmap.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true) to quality
    }

    /**
     * A top-level array is used as-is. Otherwise the envelope is validated and an array is
     * searched for, first under "data" and then from the root. Elements that are not objects or
     * fail to parse are dropped.
     */
    private fun parseFeedbackList(json: String): List<FeedbackItem> {
        val root = JsonParser.parseString(json)
        val listElement = if (root.isJsonArray) {
            root
        } else {
            val obj = root.asJsonObject
            validateEnvelope(obj, "获取反馈列表失败")
            findFeedbackArray(obj.get("data") ?: root) ?: findFeedbackArray(root) ?: return emptyList()
        }
        return listElement.asJsonArray.mapNotNull { element ->
            runCatching { parseFeedbackItem(element.asJsonObject) }.getOrNull()
        }
    }

    /**
     * Missing id or content become empty strings. "image_urls" is used only when "images" is
     * absent or empty.
     */
    private fun parseFeedbackItem(obj: JsonObject): FeedbackItem {
        return FeedbackItem(
            id = obj.stringValue("id"),
            content = obj.stringValue("content"),
            contact = obj.stringOrNull("contact"),
            images = obj.stringListValue("images").ifEmpty { obj.stringListValue("image_urls") },
            adminReply = obj.stringOrNull("admin_reply"),
            replyTime = obj.stringOrNull("reply_time"),
            createdAt = obj.stringOrNull("created_at"),
            status = obj.stringOrNull("status")
        )
    }

    private fun parseFeedbackMessages(json: String): List<FeedbackMessageItem> {
        val root = JsonParser.parseString(json)
        val listElement = if (root.isJsonArray) {
            root
        } else {
            val obj = root.asJsonObject
            validateEnvelope(obj, "获取反馈对话失败")
            findFeedbackMessageArray(obj.get("data") ?: root) ?: findFeedbackMessageArray(root) ?: return emptyList()
        }
        // Timestamps are compared as strings, and a missing createdAt sorts first as "".
        return listElement.asJsonArray.mapNotNull { element ->
            runCatching { parseFeedbackMessageItem(element.asJsonObject) }.getOrNull()
        }.sortedBy { it.createdAt ?: "" }
    }

    /**
     * Each field accepts the snake_case key first, then the camelCase one. Required strings fall
     * back to "".
     */
    private fun parseFeedbackMessageItem(obj: JsonObject): FeedbackMessageItem {
        return FeedbackMessageItem(
            id = obj.stringValue("id"),
            feedbackId = obj.stringOrNull("feedback_id") ?: obj.stringOrNull("feedbackId") ?: "",
            senderType = obj.stringOrNull("sender_type") ?: obj.stringOrNull("senderType") ?: "",
            senderId = obj.stringOrNull("sender_id") ?: obj.stringOrNull("senderId"),
            content = obj.stringValue("content"),
            images = obj.stringListValue("images"),
            createdAt = obj.stringOrNull("created_at") ?: obj.stringOrNull("createdAt")
        )
    }

    /**
     * An absent or null code or success is ignored. A code other than 200 or 0, or success ==
     * false, throws with the envelope's message. For example, {"code":401,"message":"x"} throws
     * IOException("x"). A non-numeric code makes asInt throw, which callers also turn into a
     * failure.
     */
    private fun validateEnvelope(envelope: JsonObject, fallback: String) {
        val code = envelope.get("code")?.takeIf { !it.isJsonNull }?.asInt
        val success = envelope.get("success")?.takeIf { !it.isJsonNull }?.asBoolean
        if (code != null && code !in listOf(200, 0)) {
            throw IOException(envelope.stringOrNull("message") ?: fallback)
        }
        if (success == false) {
            throw IOException(envelope.stringOrNull("message") ?: fallback)
        }
    }

    private fun JsonObject.stringValue(key: String): String {
        return stringOrNull(key).orEmpty()
    }

    /**
     * A depth-first search for the first array that looks like feedback. An array matches if it is
     * empty or holds any object with "id". The preferred keys are tried in order, then every entry
     * in insertion order. The return inside the inline forEach leaves the whole function.
     */
    private fun findFeedbackArray(element: JsonElement): JsonElement? {
        if (element.isJsonNull) return null
        if (element.isJsonArray) {
            val array = element.asJsonArray
            if (array.size() == 0) return element
            return if (array.any { it.isJsonObject && it.asJsonObject.has("id") }) {
                element
            } else {
                null
            }
        }
        if (!element.isJsonObject) return null
        val obj = element.asJsonObject
        listOf("list", "items", "records", "feedbacks", "rows", "data").forEach { key ->
            obj.get(key)?.takeUnless { it.isJsonNull }?.let { child ->
                findFeedbackArray(child)?.let { return it }
            }
        }
        obj.entrySet().forEach { (_, value) ->
            findFeedbackArray(value)?.let { return it }
        }
        return null
    }

    /**
     * Same search, but a matching array must be empty or hold an object with "sender_type", and
     * "items" is tried before "list".
     */
    private fun findFeedbackMessageArray(element: JsonElement): JsonElement? {
        if (element.isJsonNull) return null
        if (element.isJsonArray) {
            val array = element.asJsonArray
            if (array.size() == 0) return element
            return if (array.any { it.isJsonObject && it.asJsonObject.has("sender_type") }) {
                element
            } else {
                null
            }
        }
        if (!element.isJsonObject) return null
        val obj = element.asJsonObject
        listOf("items", "list", "records", "messages", "rows", "data").forEach { key ->
            obj.get(key)?.takeUnless { it.isJsonNull }?.let { child ->
                findFeedbackMessageArray(child)?.let { return it }
            }
        }
        obj.entrySet().forEach { (_, value) ->
            findFeedbackMessageArray(value)?.let { return it }
        }
        return null
    }

    /**
     * Returns null for a blank body, non-JSON text, a non-object root, or an object with neither
     * key.
     */
    private fun parseErrorMessage(json: String?): String? {
        if (json.isNullOrBlank()) return null
        return runCatching {
            val obj = JsonParser.parseString(json).asJsonObject
            obj.stringOrNull("message") ?: obj.stringOrNull("detail")
        }.getOrNull()
    }

    /**
     * Numbers and booleans come back as their text form. A value that cannot be read as a string
     * yields null instead of throwing.
     */
    private fun JsonObject.stringOrNull(key: String): String? {
        val element = get(key) ?: return null
        return if (element.isJsonNull) null else runCatching { element.asString }.getOrNull()
    }

    /**
     * An array yields its readable string elements, skipping nulls. An object yields an empty
     * list.
     */
    private fun JsonObject.stringListValue(key: String): List<String> {
        val element = get(key) ?: return emptyList()
        if (element.isJsonNull) return emptyList()
        if (element.isJsonArray) {
            return element.asJsonArray.mapNotNull { item ->
                if (item.isJsonNull) null else runCatching { item.asString }.getOrNull()
            }
        }
        if (element.isJsonPrimitive) {
            // A single string is taken as a comma-separated list: "a.jpg, b.jpg," gives [a.jpg,
            // b.jpg].
            return element.asString.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        }
        return emptyList()
    }

}
