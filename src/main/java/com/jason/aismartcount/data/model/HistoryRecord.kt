/*
 * Holds one history entry for display; fromApi builds it from an APIHistoryRecord, reuses the
 * numeric id as both id and countConvertId, and tidies the creation time.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * 历史记录数据
 */
data class HistoryRecord(
    val id: String,
    @SerializedName("count_convert_id")
    val countConvertId: String? = null,
    @SerializedName("material_type")
    val materialType: String,
    @SerializedName("material_name")
    val materialName: String,
    @SerializedName("total_count")
    val totalCount: Int,
    @SerializedName("image_url")
    val imageUrl: String?,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String? = null
) {
    companion object {
        /**
         * 从 APIHistoryRecord 转换为 HistoryRecord
         * @param apiRecord API 返回的历史记录
         * @param materialName 材质名称（用于显示）
         */
        fun fromApi(apiRecord: APIHistoryRecord, materialName: String): HistoryRecord {
            // updatedAt keeps its null default, and the caller must supply materialName because
            // only the type code comes from the API record.
            return HistoryRecord(
                id = apiRecord.id.toString(),
                countConvertId = apiRecord.id.toString(),
                materialType = apiRecord.convertType,
                materialName = materialName,
                totalCount = apiRecord.circles,
                imageUrl = apiRecord.oldImg,
                createdAt = formatTimestamp(apiRecord.gmtCreate)
            )
        }

        /**
         * 格式化时间戳：将 "T" 替换为空格，并去掉小数秒或 "Z" 部分
         */
        private fun formatTimestamp(timestamp: String): String {
            return try {
                // 如果包含 "T"，替换为空格并去掉微秒部分
                if (timestamp.contains("T")) {
                    val withSpace = timestamp.replace("T", " ")
                    // 去掉小数秒部分或 "Z"
                    if (withSpace.contains(".")) {
                        // The fraction check runs before the Z check, so a value that has both
                        // loses everything from the dot onward, including the Z.
                        withSpace.substringBefore(".")
                    } else if (withSpace.contains("Z")) {
                        withSpace.substringBefore("Z")
                    } else {
                        // With neither a fraction nor a Z, the text is cut to at most 19
                        // characters, which drops a trailing offset such as +08:00.
                        withSpace.substring(0, minOf(19, withSpace.length)) // 保留 yyyy-MM-dd HH:mm:ss
                    }
                } else {
                    // Input without a T, for example text that is already space-separated, is
                    // returned unchanged.
                    timestamp
                }
            } catch (e: Exception) {
                timestamp
            }
        }
    }
}
