package com.jason.aismartcount.data.model

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

/**
 * 简化数据模型类
 *
 * @property id 数据ID
 * @property countConvertId 用户数量转换表id
 * @property quantity 用户数量（例如1）
 * @property quantityUnit 用户数量单位（例如"把"）- 用于显示
 * @property measurementCategory 用户默认计量分类标识：长度、容量、重量等
 * @property measurementValue 用户默认计量分类的数值
 * @property unitName 默认计量分类的单位名称，如：米、升、千克等
 * @property notes 备注信息（可选）
 * @property materialType 材料类型（可选，用于区分木材、铁、钢等）
 * @property createdAt 创建时间（可选）
 * @property updatedAt 最后更新时间（可选）
 */
data class NoteModel(
    val id: String? = null, // 数据ID
    
    @SerializedName(value = "countConvertId", alternate = ["count_convert_id"])
    val countConvertId: String? = null, // 用户数量转换表id
    
    val quantity: Int = 0, // 用户数量
    
    @SerializedName(value = "quantityUnit", alternate = ["quantity_unit"])
    val quantityUnit: String = "根", // 用户数量单位（用于显示）
    
    @SerializedName(value = "measurementCategory", alternate = ["measurement_category"])
    val measurementCategory: String = MeasurementCategory.LENGTH.displayName, // 用户默认计量分类标识：长度、容量、重量等
    
    @SerializedName(value = "measurementValue", alternate = ["measurement_value"])
    val measurementValue: Double = 0.0, // 用户默认计量分类的数值
    
    @SerializedName(value = "unitName", alternate = ["unit_name"])
    val unitName: String? = null, // 默认计量分类的单位名称（米、升、千克等）
    
    val notes: String? = null, // 备注信息（可选）
    
    @SerializedName(value = "materialType", alternate = ["material_type"])
    val materialType: String? = null, // 材料类型（可选，用于区分木材、铁、钢等）
    
    @SerializedName(value = "createdAt", alternate = ["created_at"])
    val createdAt: Long? = null, // 创建时间（时间戳，可选）
    
    @SerializedName(value = "updatedAt", alternate = ["updated_at"])
    val updatedAt: Long? = null // 最后更新时间（时间戳，可选）
) {
    /**
     * 计算总计量值（数量 * 单位数值）
     */
    fun getTotalMeasurementValue(): Double {
        // Kotlin widens the Int quantity to Double. For example, quantity 3 times measurementValue
        // 2.5 gives 7.5, and the default quantity 0 always gives 0.0.
        return quantity * measurementValue
    }
    
    companion object {
        /**
         * 从JSON字符串解析NoteModel对象
         * 
         * 功能说明：
         * - 将JSON字符串解析为NoteModel对象
         * - 使用自定义的NoteModelDeserializer来处理JSON解析
         * - 如果解析失败，返回null
         * 
         * @param json JSON字符串
         * @return 解析后的NoteModel对象，解析失败时返回null
         */
        @JvmStatic
        fun fromJson(json: String): NoteModel? {
            return try {
                // Each call builds a new Gson. The registered adapter handles NoteModel instead of
                // Gson's default field mapping.
                val gson = GsonBuilder()
                    .registerTypeAdapter(NoteModel::class.java, NoteModelDeserializer())
                    .create()
                // Gson returns null for an empty string or a JSON null, so the result can be null
                // without an exception.
                gson.fromJson(json, NoteModel::class.java)
            } catch (e: Exception) {
                // Any parse or deserializer failure also becomes null, so callers cannot tell
                // malformed JSON from empty input.
                null
            }
        }
    }
}
