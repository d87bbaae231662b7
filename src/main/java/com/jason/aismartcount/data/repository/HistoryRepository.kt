/*
 * Fetches, lists and deletes history records through the shared ApiService, and returns every
 * outcome as a Kotlin Result instead of throwing. The list fetch reads the raw body text and tries
 * two reply shapes in turn: a bare JSON array first, then a {code,message,data} wrapper. It then
 * converts each record to HistoryRecord with a readable material name and drops records that
 * repeat an image URL before reporting the paging numbers. The detail fetch fills a missing
 * countConvertId from its argument. Batch delete checks the id count before any request is sent
 * and accepts several reply shapes as success. The only state is the api service field, so the
 * methods can be called in any order.
 */
package com.jason.aismartcount.data.repository

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jason.aismartcount.data.api.ApiService
import com.jason.aismartcount.data.api.RetrofitClient
import com.jason.aismartcount.data.model.APIHistoryRecord
import com.jason.aismartcount.data.model.BatchDeleteData
import com.jason.aismartcount.data.model.BatchDeleteRequest
import com.jason.aismartcount.data.model.HistoryApiResponse
import com.jason.aismartcount.data.model.HistoryDetailData
import com.jason.aismartcount.data.model.HistoryRecord
import java.io.IOException

/**
 * 历史记录仓库
 */
class HistoryRepository {
    
    /**
     * Taken once from RetrofitClient when the repository is built; all four network methods send
     * their requests through this instance.
     */
    private val apiService: ApiService = RetrofitClient.apiService
    
    /**
     * 获取历史记录列表
     * @param page 页码，从1开始
     * @param pageSize 每页数量，默认20
     * @param materialType 物料类型筛选（可选）
     * @param startTime 开始时间（可选）
     * @param endTime 结束时间（可选）
     */
    suspend fun getHistoryRecords(
        page: Int = 1,
        pageSize: Int = 20,
        materialType: String? = null,
        startTime: String? = null,
        endTime: String? = null
    ): Result<HistoryData> {
        // Network and parsing exceptions are caught by the outer catch and returned as
        // Result.failure, so callers only need to inspect the Result.
        return try {
            val response = apiService.getHistoryRecords(
                startTime = startTime,
                endTime = endTime,
                convertType = materialType,
                page = page,
                pageSize = pageSize
            )
            
            if (response.isSuccessful) {
                // A missing body is a failure, but a present body that is blank or whitespace is
                // treated as a valid empty page with the requested page and pageSize.
                val body = response.body() ?: return Result.failure(IOException("响应体为空"))
                val bodyText = body.string()
                if (bodyText.isBlank()) {
                    return Result.success(
                        HistoryData(
                            records = emptyList(),
                            total = 0,
                            page = page,
                            pageSize = pageSize,
                            totalPages = 0
                        )
                    )
                }

                val gson = Gson()

                // The array parse is tried first; a body that is a JSON object makes Gson throw
                // here, and the catch below retries it as the wrapped format.
                val parsed = try {
                    // 兼容：服务端直接返回 List<APIHistoryRecord>
                    val list = gson.fromJson<List<APIHistoryRecord>>(
                        bodyText,
                        object : TypeToken<List<APIHistoryRecord>>() {}.type
                    ) ?: emptyList()

                    // A bare array carries no count, so total and totalPages are estimates. With
                    // page 3 and pageSize 20, a full list of 20 gives total 60 and totalPages 4,
                    // so one more page is assumed. A list of 5 gives total 45 and totalPages 3. An
                    // empty list gives total 40 and totalPages 2.
                    val hasMore = list.size >= pageSize
                    val total = ((page - 1) * pageSize) + list.size
                    val totalPages = when {
                        // For page 1 an empty list gives 0 pages; coerceAtLeast keeps the result
                        // from going below zero.
                        list.isEmpty() -> (page - 1).coerceAtLeast(0)
                        hasMore -> page + 1
                        else -> page
                    }
                    ParseResult(
                        records = list,
                        total = total,
                        currentPage = page,
                        currentPageSize = pageSize,
                        totalPages = totalPages
                    )
                } catch (e: Exception) {
                    // 兼容：服务端返回 {code,message,data:{...}}
                    try {
                        // Paging values come straight from the server's data object. A code other
                        // than 200, or null data, returns an empty page as success rather than a
                        // failure.
                        val wrapped = gson.fromJson(bodyText, HistoryApiResponse::class.java)
                        val data = wrapped.data
                        if (wrapped.code == 200 && data != null) {
                            ParseResult(
                                records = data.records,
                                total = data.total,
                                currentPage = data.page,
                                currentPageSize = data.pageSize,
                                totalPages = data.totalPages
                            )
                        } else {
                            return Result.success(
                                HistoryData(
                                    records = emptyList(),
                                    total = 0,
                                    page = page,
                                    pageSize = pageSize,
                                    totalPages = 0
                                )
                            )
                        }
                    } catch (parseError: Exception) {
                        // Reached only when the body matched neither shape; the message reports
                        // the second parse error, not the first.
                        return Result.failure(IOException("解析响应失败: ${parseError.message}"))
                    }
                }

                val historyRecords = parsed.records
                val total = parsed.total
                val currentPage = parsed.currentPage
                val currentPageSize = parsed.currentPageSize
                val totalPages = parsed.totalPages

                // 转换为内部使用的数据模型
                val converted = historyRecords.map { apiRecord ->
                    val materialName = getMaterialName(apiRecord.convertType)
                    // The raw convertType is mapped to a display name, and unknown types pass
                    // through unchanged.
                    HistoryRecord.fromApi(apiRecord, materialName)
                }
                // 同图片URL去重：仅展示每组(非空 imageUrl)中 id 最大的一条，无图保留
                val deduped = dedupeHistoryRecordsByImageUrl(converted)
                // total 扣除本页去重掉的条数，且不少于本页条数
                val dup = converted.size - deduped.size
                // The total is lowered by the records removed on this page, but never below the
                // number returned. For example, total 45 with 20 records of which 3 are duplicates
                // reports 42. A server total of 10 with the same page reports 17.
                val reportedTotal = (total - dup).coerceAtLeast(deduped.size)
                Result.success(
                    HistoryData(
                        records = deduped,
                        total = reportedTotal,
                        page = currentPage,
                        pageSize = currentPageSize,
                        totalPages = totalPages
                    )
                )
            } else {
                // 401 错误返回空列表
                if (response.code() == 401) {
                    // An unauthorized reply is not an error to callers; it yields an empty
                    // first-page-style result using the requested page and pageSize.
                    return Result.success(
                        HistoryData(
                            records = emptyList(),
                            total = 0,
                            page = page,
                            pageSize = pageSize,
                            totalPages = 0
                        )
                    )
                }
                // Any other non-2xx status becomes a failure that carries only the status code.
                Result.failure(IOException("HTTP错误: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 获取历史记录详情
     * @param countConvertId 转换任务编号
     */
    suspend fun getHistoryRecordDetail(countConvertId: String): Result<HistoryDetailData?> {
        return try {
            Log.d("HistoryRepository", "[getHistoryRecordDetail] 开始，countConvertId=$countConvertId")
            val response = apiService.getHistoryRecordDetail(countConvertId)
            // The body code is read before the HTTP status is checked. Both 200 and 0 count as
            // success; any other code, even on HTTP 200, falls to the failure branch with the
            // body's message.
            val code = response.body()?.code
            if (response.isSuccessful && (code == 200 || code == 0)) {
                val data = response.body()?.data
                // 确保detail中的countConvertId字段被正确填充（如果服务器没有返回）
                val detailWithId = if (data != null) {
                    if (data.countConvertId.isNullOrEmpty()) {
                        // 如果detail中的countConvertId为空，使用传入的countConvertId
                        Log.d("HistoryRepository", "[getHistoryRecordDetail] countConvertId 为空，使用传入的参数: $countConvertId")
                        // copy replaces only countConvertId and leaves every other detail field as
                        // the server sent it.
                        data.copy(countConvertId = countConvertId)
                    } else {
                        data
                    }
                } else {
                    null
                }
                Log.d("HistoryRepository", "[getHistoryRecordDetail] 成功，detail.id=${detailWithId?.id}, detail.countConvertId=${detailWithId?.countConvertId}")
                // Success can carry null when the server returns no data object, so callers must
                // handle a null detail.
                Result.success(detailWithId)
            } else {
                val errorMessage = response.body()?.message ?: "获取详情失败"
                Log.e("HistoryRepository", "[getHistoryRecordDetail] 失败: $errorMessage")
                Result.failure(IOException(errorMessage))
            }
        } catch (e: Exception) {
            Log.e("HistoryRepository", "[getHistoryRecordDetail] 异常: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * 删除历史记录（单条删除）
     * @param id 要删除的记录ID
     */
    suspend fun deleteHistoryRecord(id: String): Result<Unit> {
        return try {
            // Any 2xx status counts as deleted; the body is not inspected on success.
            val response = apiService.deleteHistoryRecord(id)
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                // The message is used only when the body deserialized as a Map holding a String
                // "message"; otherwise the default text is used.
                val errorMessage = (response.body() as? Map<*, *>)?.get("message") as? String ?: "删除失败"
                Result.failure(IOException(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 批量删除历史记录
     * @param ids 要删除的记录ID数组（最多100条）
     * @return 批量删除结果
     */
    suspend fun batchDeleteHistoryRecords(ids: List<String>): Result<BatchDeleteData> {
        return try {
            // 验证ids参数
            if (ids.isEmpty()) {
                // Both limits are checked before the request is built, so an empty list or one
                // with more than 100 ids never reaches the server.
                return Result.failure(IllegalArgumentException("ids列表不能为空"))
            }
            
            if (ids.size > 100) {
                return Result.failure(IllegalArgumentException("批量删除最多支持100条记录"))
            }
            
            // 构建请求体
            val request = BatchDeleteRequest(ids = ids)
            
            // 调用API
            val response = apiService.batchDeleteHistoryRecords(request)
            
            if (response.isSuccessful) {
                val apiResponse = response.body()
                // 兼容两种返回格式：带 data 的包裹格式，以及只有 message 的扁平格式
                val data = apiResponse?.data
                // With code 200, data wins if present. Otherwise the message decides: it passes if
                // it contains "成功", or if it contains "删除" without "失败". Any other message fails
                // as empty data.
                if (apiResponse?.code == 200) {
                    if (data != null) {
                        Result.success(data)
                    } else if (apiResponse.message?.contains("成功") == true || apiResponse.message?.let { it.contains("删除") && !it.contains("失败") } == true) {
                        // 兼容扁平返回（“删除失败”不算）：尝试从 message 中提取删除数量，否则按传入总数估算
                        val msg = apiResponse.message ?: ""
                        val regex = Regex("删除(\\d+)条")
                        // For a message such as "删除5条" the group yields 5. With no match or no
                        // digits, the count falls back to the number of ids sent, and failed is
                        // always reported as 0.
                        val deletedCount = regex.find(msg)?.groupValues?.get(1)?.toIntOrNull() ?: ids.size
                        val compat = BatchDeleteData(
                            success = true,
                            deleted = deletedCount,
                            failed = 0,
                            failedIds = emptyList()
                        )
                        Result.success(compat)
                    } else {
                        Result.failure(IOException("删除响应数据为空"))
                    }
                } else {
                    val errorMessage = apiResponse?.message ?: "批量删除失败"
                    // code 非 200 时，仅 message 含“成功”才按删除成功处理（“删除失败”不算）
                    if (errorMessage.contains("成功")) {
                        val regex = Regex("删除(\\d+)条")
                        val deletedCount = regex.find(errorMessage)?.groupValues?.get(1)?.toIntOrNull() ?: ids.size
                        val compat = BatchDeleteData(
                            success = true,
                            deleted = deletedCount,
                            failed = 0,
                            failedIds = emptyList()
                        )
                        Result.success(compat)
                    } else {
                        Result.failure(IOException(errorMessage))
                    }
                }
            } else {
                // On an HTTP error the server's message is in the error body.
                val errorMessage = runCatching { Gson().fromJson(response.errorBody()?.string(), Map::class.java)?.get("message") as? String }.getOrNull() ?: "批量删除失败"
                // runCatching turns any problem reading or parsing the error body, including a
                // null body or a non-object JSON, into the default message.
                Result.failure(IOException(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 根据材料类型获取中文材料名称，未知类型原样返回
     */
    private fun getMaterialName(materialType: String): String {
        // Matching is exact and case-sensitive, so a differently cased type is returned as given.
        return when (materialType) {
            "buckle" -> "轮扣"
            "circle" -> "钢管"
            "stick" -> "竹签"
            "wood" -> "方木"
            "log" -> "原木"
            "steel" -> "钢筋"
            "plastic" -> "塑料管"
            "square" -> "方管"
            "diagonal" -> "盘扣斜杆"
            "upright" -> "盘扣立杆"
            "crossbar" -> "盘扣横杆"
            "angle" -> "角钢"
            else -> materialType
        }
    }

    /**
     * 同一 [HistoryRecord.imageUrl] 只保留数字 id 最大的一条（相同时取先出现的），保持原列表顺序。
     * imageUrl 为空则不参与去重。
     */
    private fun dedupeHistoryRecordsByImageUrl(records: List<HistoryRecord>): List<HistoryRecord> {
        // The first pass picks a winner id for each trimmed non-blank URL. Ids are compared as
        // integers, and non-numeric ids count as 0. Ties keep the first one seen, because only a
        // strictly larger id replaces it. For example, ids "7", "12" and "abc" on one URL leave
        // "12" as the winner.
        val winnerIdForImageUrl = mutableMapOf<String, String>()
        for (r in records) {
            val url = r.imageUrl?.trim().orEmpty()
            if (url.isEmpty()) continue
            val prev = winnerIdForImageUrl[url]
            if (prev == null) {
                winnerIdForImageUrl[url] = r.id
            } else {
                val prevN = prev.toIntOrNull() ?: 0
                val cur = r.id.toIntOrNull() ?: 0
                if (cur > prevN) winnerIdForImageUrl[url] = r.id
            }
        }
        // The second pass keeps the original order. emittedWinners lets only the first record
        // matching the winner id through, so two records that share both URL and id still produce
        // one entry.
        val emittedWinners = mutableSetOf<String>()
        val out = mutableListOf<HistoryRecord>()
        for (r in records) {
            val url = r.imageUrl?.trim().orEmpty()
            if (url.isNotEmpty()) {
                val winnerId = winnerIdForImageUrl[url] ?: continue
                if (r.id != winnerId) continue
                if (!emittedWinners.add(url)) continue
            }
            // Records with a null or blank URL skip the checks above and are always kept.
            out.add(r)
        }
        return out
    }
}

/** One parsed page of the history reply, before conversion to [HistoryRecord]. */
private data class ParseResult(
    val records: List<APIHistoryRecord>,
    val total: Int,
    val currentPage: Int,
    val currentPageSize: Int,
    val totalPages: Int
)
