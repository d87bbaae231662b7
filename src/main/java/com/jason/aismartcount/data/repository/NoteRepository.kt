/*
 * Wraps the remote note API in suspend functions that return Result instead of throwing, and keeps
 * a local SharedPreferences table from count_convert IDs to note IDs. A successful save records
 * the note ID under its count_convert ID, and a successful delete removes it. A lookup by
 * count_convert ID tries the cached note ID first. If that fails, it asks the existence-check
 * endpoint for an ID, caches it, then fetches the note by ID. Failed requests and exceptions
 * become Result.failure, except in checkCountConvertExists, which reports them as false.
 */
package com.jason.aismartcount.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jason.aismartcount.data.api.ApiService
import com.jason.aismartcount.data.api.RetrofitClient
import com.jason.aismartcount.data.model.CheckCountConvertResponse
import com.jason.aismartcount.data.model.MeasurementCategory
import com.jason.aismartcount.data.model.NoteModel
import com.jason.aismartcount.data.model.NoteModelDeserializer
import com.jason.aismartcount.data.model.NoteQueryResponse
import com.jason.aismartcount.data.model.NoteRequest
import com.jason.aismartcount.data.model.NoteResponse
import java.io.IOException

/**
 * 备注数据仓库
 */
class NoteRepository(private val context: Context) {
    private val apiService: ApiService = RetrofitClient.apiService
    /**
     * The mapping is stored in the private "note_mapping" preferences file, so it outlives this
     * object and app restarts.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("note_mapping", Context.MODE_PRIVATE)
    
    companion object {
        // A countConvertId of "42" is stored under the key "count_convert_42".
        private const val MAPPING_KEY_PREFIX = "count_convert_"
    }
    
    /**
     * 保存或更新备注（统一接口）
     * 注意：countConvertId 是必填字段
     */
    suspend fun saveOrUpdateNote(
        quantity: Int,
        quantityUnit: String,
        measurementCategory: MeasurementCategory,
        measurementValue: Double,
        unitName: String? = null,
        notes: String? = null,
        countConvertId: String, // 必填：count_convert 记录的 ID
        materialType: String? = null,
        token: String
    ): Result<NoteResponse> {
        // Any exception thrown while building or sending the request, including network errors, is
        // returned as a failure instead of propagating to the caller.
        return try {
            // 构建请求，countConvertId 是必填字段
            val request = NoteRequest(
                countConvertId = countConvertId,
                quantity = quantity,
                quantityUnit = quantityUnit,
                measurementCategory = measurementCategory.displayName,
                measurementValue = measurementValue,
                unitName = unitName?.takeIf { it.isNotEmpty() },  // 空字符串按 null 发送
                notes = notes?.takeIf { it.isNotEmpty() },        // 空字符串按 null 发送
                materialType = materialType
            )
            
            // The raw token is sent with a "Bearer " prefix on every call in this class.
            val response = apiService.createOrUpdateNote("Bearer $token", request)
            
            if (response.isSuccessful) {
                val body = response.body()
                // Either success == true or code == 200 counts as success. A null body makes both
                // checks false, so it ends in the failure branch with the default message.
                if (body?.success == true || body?.code == 200) {
                    // 保存映射关系（从 data 中提取 id 或 noteId）
                    val noteId = body.data?.id ?: body.data?.noteId
                    // A success with no usable note ID is still returned as success, but no
                    // mapping is written, so later lookups must use the fallback path.
                    if (!noteId.isNullOrEmpty()) {
                        saveCountConvertMapping(countConvertId, noteId)
                    }
                    Result.success(body)
                } else {
                    // The failure message comes from the body's message, then error, then the
                    // fixed default.
                    Result.failure(IOException(body?.message ?: body?.error ?: "保存备注失败"))
                }
            } else {
                // A non-2xx status reports only the code, for example "保存备注失败: 500".
                Result.failure(IOException("保存备注失败: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 保存备注
     * countConvertId 为空时返回失败，否则交给 saveOrUpdateNote 处理
     */
    @Deprecated(
        message = "使用 saveOrUpdateNote 代替",
        replaceWith = ReplaceWith("saveOrUpdateNote")
    )
    /**
     * The only difference from saveOrUpdateNote is that countConvertId is nullable. A null or ""
     * value fails with IllegalArgumentException before any network call.
     */
    suspend fun saveNote(
        quantity: Int,
        quantityUnit: String,
        measurementCategory: MeasurementCategory,
        measurementValue: Double,
        unitName: String? = null,
        notes: String? = null,
        countConvertId: String? = null,  // 必填：count_convert 记录的 ID
        materialType: String? = null,  // 材料类型
        token: String
    ): Result<NoteResponse> {
        // 如果 countConvertId 存在，直接使用 saveOrUpdateNote
        if (!countConvertId.isNullOrEmpty()) {
            return saveOrUpdateNote(
                quantity = quantity,
                quantityUnit = quantityUnit,
                measurementCategory = measurementCategory,
                measurementValue = measurementValue,
                unitName = unitName,
                notes = notes,
                countConvertId = countConvertId,
                materialType = materialType,
                token = token
            )
        } else {
            // countConvertId 为空时返回失败
            return Result.failure(IllegalArgumentException("countConvertId 是必填字段，不能为 null 或空字符串"))
        }
    }
    
    /**
     * 更新备注
     * @param noteId 必填：备注的 ID，用于更新已有备注
     * @param countConvertId count_convert 记录的 ID
     */
    suspend fun updateNote(
        noteId: String,
        quantity: Int,
        quantityUnit: String,
        measurementCategory: MeasurementCategory,
        measurementValue: Double,
        unitName: String? = null,
        notes: String? = null,
        countConvertId: String? = null,  // count_convert 记录的 ID
        materialType: String? = null,  // 材料类型
        token: String
    ): Result<NoteResponse> {
        // Unlike saveOrUpdateNote, an update never writes or changes the count_convert mapping.
        return try {
            // 构建请求体
            val request = NoteRequest(
                countConvertId = countConvertId,
                quantity = quantity,
                quantityUnit = quantityUnit,
                measurementCategory = measurementCategory.displayName,
                measurementValue = measurementValue,
                unitName = unitName?.takeIf { it.isNotEmpty() },  // 空字符串按 null 发送
                notes = notes?.takeIf { it.isNotEmpty() },  // 空字符串按 null 发送
                materialType = materialType
            )
            
            // 按 noteId 更新
            val response = apiService.updateNote("Bearer $token", noteId, request)
            
            if (response.isSuccessful) {
                val body = response.body()
                // This uses the same rule as saving: success == true or code == 200.
                if (body?.success == true || body?.code == 200) {
                    Result.success(body)
                } else {
                    Result.failure(IOException(body?.message ?: body?.error ?: "更新备注失败"))
                }
            } else {
                Result.failure(IOException("更新备注失败: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 查询备注（通过noteId）
     */
    suspend fun getNoteById(
        noteId: String,
        token: String
    ): Result<NoteModel?> {
        // Network and parse errors are failures, so callers can tell "absent" from "unreachable".
        return try {
            val response = apiService.getNoteById("Bearer $token", noteId)
            
            if (response.isSuccessful) {
                // The body is read once as a string, because the stream can be consumed only once,
                // and the same text feeds both parse attempts below.
                val rawJson = response.body()?.string()
                if (!rawJson.isNullOrBlank()) {
                    try {
                        // This first tries the wrapped shape. If the JSON parses but success is
                        // false or data is null, the code does not return null; it falls through
                        // and parses the same text directly as a NoteModel.
                        val queryResponse = Gson().fromJson(rawJson, NoteQueryResponse::class.java)
                        if (queryResponse.success && queryResponse.data != null) {
                            return Result.success(queryResponse.data)
                        }
                    } catch (_: Exception) {
                        // 不是包装格式时，下面直接按 NoteModel 解析
                    }
                    // The direct parse uses NoteModelDeserializer for NoteModel. If this parse
                    // throws, the outer catch turns the exception into a failure.
                    val gsonWithAdapter = GsonBuilder()
                        .registerTypeAdapter(NoteModel::class.java, NoteModelDeserializer())
                        .create()
                    val note = gsonWithAdapter.fromJson(rawJson, NoteModel::class.java)
                    Result.success(note)
                } else {
                    // An empty or blank 2xx body is treated as "no note", not as an error.
                    Result.success(null)
                }
            } else {
                when (response.code()) {
                    // Status 404 and 422 mean the note is absent, so they return success(null).
                    // Any other non-2xx status is a failure.
                    404, 422 -> Result.success(null)
                    else -> Result.failure(IOException("获取备注失败: ${response.code()}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 根据 count_convert_id 查询备注
     */
    suspend fun getNoteByCountConvertId(
        countConvertId: String,
        token: String
    ): Result<NoteModel?> {
        // 尝试从本地映射获取 noteId
        var noteId = getNoteIdFromMapping(countConvertId)
        // The cached path is tried first.
        if (noteId != null) {
            // 如果找到映射，通过 noteId 查询
            val result = getNoteById(noteId, token)
            // Both a failed fetch and a missing note clear the cached mapping. A temporary network
            // error therefore also drops the mapping, which is rebuilt below.
            if (result.isSuccess && result.getOrNull() != null) {
                return result
            } else {
                // 如果通过 noteId 查询失败，清除无效映射
                deleteCountConvertMapping(countConvertId)
                // Resetting the ID sends control into the fallback lookup below.
                noteId = null
            }
        }
        
        // 无法通过映射获取时，查询 count_convert 记录并保存映射
        if (noteId == null) {
            try {
                // The id returned by the existence check is used directly as the note ID and
                // cached. It is used only when exists is true and id is non-null.
                val response = apiService.checkCountConvertExists("Bearer $token", countConvertId)
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.exists && body.id != null) {
                        noteId = body.id.toString()
                        saveCountConvertMapping(countConvertId, noteId)
                    }
                }
            } catch (e: Exception) {
                // 查询失败时按未找到处理
            }
        }
        
        // Neither the cache nor the existence check gave an ID, so this reports "not found".
        if (noteId == null) {
            return Result.success(null)
        }
        // This runs only after the fallback found an ID. Its result is returned as-is, and a
        // failure or null here does not clear the mapping just saved.
        return getNoteById(noteId, token)
    }
    
    /**
     * 检查 count_convert_id 是否已存在
     */
    suspend fun checkCountConvertExists(
        countConvertId: String,
        token: String
    ): Result<Boolean> {
        return try {
            // A non-2xx status and any exception both give success(false), so callers cannot tell
            // "absent" from "unreachable".
            val response = apiService.checkCountConvertExists("Bearer $token", countConvertId)
            if (response.isSuccessful) {
                val body = response.body()
                Result.success(body?.exists == true)
            } else {
                Result.success(false)
            }
        } catch (e: Exception) {
            Result.success(false)
        }
    }
    
    /**
     * 删除备注
     */
    suspend fun deleteNote(
        countConvertId: String,
        token: String
    ): Result<Unit> {
        return try {
            // Deletion is addressed by countConvertId, not by note ID.
            val response = apiService.deleteNote("Bearer $token", countConvertId)
            
            if (response.isSuccessful) {
                // 删除映射关系
                deleteCountConvertMapping(countConvertId)
                Result.success(Unit)
            } else {
                // The error body is parsed as a generic Map. runCatching turns a missing or
                // malformed body into null, and then the fixed default message is used.
                val errorBody = runCatching { Gson().fromJson(response.errorBody()?.string(), Map::class.java) }.getOrNull()
                Result.failure(IOException((errorBody?.get("message") as? String) ?: "删除备注失败"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 保存 count_convert_id 到 noteId 的映射关系
     */
    private fun saveCountConvertMapping(countConvertId: String, noteId: String) {
        // An existing entry for the same countConvertId is overwritten. apply() writes to disk
        // asynchronously.
        prefs.edit().putString("$MAPPING_KEY_PREFIX$countConvertId", noteId).apply()
    }
    
    /**
     * 获取 count_convert_id 对应的 noteId
     */
    private fun getNoteIdFromMapping(countConvertId: String): String? {
        // This returns null when no mapping exists for the ID.
        return prefs.getString("$MAPPING_KEY_PREFIX$countConvertId", null)
    }
    
    /**
     * 删除 count_convert_id 到 noteId 的映射关系
     */
    private fun deleteCountConvertMapping(countConvertId: String) {
        prefs.edit().remove("$MAPPING_KEY_PREFIX$countConvertId").apply()
    }
}
