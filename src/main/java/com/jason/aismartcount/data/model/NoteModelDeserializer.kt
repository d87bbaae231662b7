/*
 * Builds a NoteModel from a Gson JSON object, looking up each field under its camelCase key and,
 * for most fields, a snake_case alternative as well. Three local extension helpers read strings,
 * ints and longs. Each returns null or a default when the key is missing, holds JSON null, or
 * holds the wrong primitive kind. measurementValue, id and countConvertId are parsed inline
 * instead, because they accept either strings or numbers.
 */
package com.jason.aismartcount.data.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class NoteModelDeserializer : JsonDeserializer<NoteModel> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): NoteModel {
        // A null element raises JsonParseException, but a non-object element such as an array
        // makes asJsonObject throw its own exception instead.
        val jsonObject = json?.asJsonObject ?: throw JsonParseException("Invalid JSON")

        // 辅助函数：获取字符串或返回 null
        fun JsonObject.getStringOrNull(key: String, altKey: String? = null): String? {
            // altKey is tried only when key is absent: an explicit JSON null under key is a
            // JsonNull object, so the lookup stops there and returns null.
            val element = get(key) ?: altKey?.let { get(it) }
            // No coercion is done, so {"notes": 5} yields null rather than "5".
            return if (element?.isJsonNull == false && element.isJsonPrimitive && element.asJsonPrimitive.isString) {
                element.asJsonPrimitive.asString
            } else null
        }

        // 辅助函数：获取整数或返回默认值
        fun JsonObject.getIntOrDefault(key: String, default: Int = 0): Int {
            // Only the single key is read, so "quantity" has no snake_case fallback, and a quoted
            // value such as "3" falls back to the default 0.
            val element = get(key)
            return if (element?.isJsonNull == false && element.isJsonPrimitive && element.asJsonPrimitive.isNumber) {
                element.asJsonPrimitive.asInt
            } else default
        }

        // 辅助函数：获取长整数（时间戳）或返回 null
        fun JsonObject.getLongOrNull(key: String, altKey: String): Long? {
            // Both keys are required here; as with the string helper, an explicit null under the
            // camelCase key blocks the snake_case one.
            val element = get(key) ?: get(altKey)
            return if (element?.isJsonNull == false && element.isJsonPrimitive && element.asJsonPrimitive.isNumber) {
                // A timestamp sent as a string, e.g. "1700", yields null.
                element.asJsonPrimitive.asLong
            } else null
        }

        // 解析 measurementValue (Double)
        var measurementValue: Double = 0.0
        // The camelCase key is preferred, and measurement_value is used only when it is absent.
        val mvElement = jsonObject.get("measurementValue") ?: jsonObject.get("measurement_value")
        if (mvElement != null && !mvElement.isJsonNull && mvElement.isJsonPrimitive) {
            val primitive = mvElement.asJsonPrimitive
            if (primitive.isString) {
                // A non-numeric string such as "abc" leaves 0.0, while "12.5" gives 12.5.
                measurementValue = primitive.asString.toDoubleOrNull() ?: 0.0
            } else if (primitive.isNumber) {
                measurementValue = primitive.asDouble
            }
        }

        // 解析 id
        var id: String? = null
        val idElem = jsonObject.get("id")
        if (idElem != null && !idElem.isJsonNull && idElem.isJsonPrimitive) {
            val primitive = idElem.asJsonPrimitive
            // A numeric id such as 42 becomes "42", and a boolean becomes null.
            id = if (primitive.isString) primitive.asString
            else if (primitive.isNumber) primitive.asNumber.toString()
            else null
        }

        // 解析 countConvertId
        var countConvertId: String? = null
        // Same string-or-number rule as id, with a snake_case fallback.
        val countConvertIdElem = jsonObject.get("countConvertId") ?: jsonObject.get("count_convert_id")
        if (countConvertIdElem != null && !countConvertIdElem.isJsonNull && countConvertIdElem.isJsonPrimitive) {
            val primitive = countConvertIdElem.asJsonPrimitive
            countConvertId = if (primitive.isString) primitive.asString
            else if (primitive.isNumber) primitive.asNumber.toString()
            else null
        }

        // A missing unit defaults to 根 and a missing category to LENGTH.
        return NoteModel(
            id = id,
            countConvertId = countConvertId,
            quantity = jsonObject.getIntOrDefault("quantity"),
            quantityUnit = jsonObject.getStringOrNull("quantityUnit", "quantity_unit") ?: "根",
            measurementCategory = jsonObject.getStringOrNull("measurementCategory", "measurement_category") ?: MeasurementCategory.LENGTH.displayName,
            measurementValue = measurementValue,
            unitName = jsonObject.getStringOrNull("unitName", "unit_name"),
            notes = jsonObject.getStringOrNull("notes"),
            materialType = jsonObject.getStringOrNull("materialType", "material_type"),
            createdAt = jsonObject.getLongOrNull("createdAt", "created_at"),
            updatedAt = jsonObject.getLongOrNull("updatedAt", "updated_at"),
        )
    }
}
