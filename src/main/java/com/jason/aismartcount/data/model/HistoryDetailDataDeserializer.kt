/*
 * Turns a history-detail JSON object into HistoryDetailData by letting Gson map the fields, then
 * replacing count_convert_id with a value normalized from either a JSON string or a JSON number.
 */
package com.jason.aismartcount.data.model

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/**
 * `count_convert_id` 可能为 JSON 字符串或数字，统一转成 String；其他类型或空字符串视为缺失。
 */
class HistoryDetailDataDeserializer : JsonDeserializer<HistoryDetailData> {
    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): HistoryDetailData {
        val obj = json?.asJsonObject ?: throw JsonParseException("Invalid JSON")
        val cid = obj.get("count_convert_id")
        val countConvertId: String? = when {
            cid == null || cid.isJsonNull -> null
            cid.isJsonPrimitive && cid.asJsonPrimitive.isString ->
                cid.asJsonPrimitive.asString.takeIf { it.isNotEmpty() }
            // A numeric id such as 42 becomes the string "42".
            cid.isJsonPrimitive && cid.asJsonPrimitive.isNumber ->
                cid.asJsonPrimitive.asNumber.toString()
            else -> null
        }
        // A new Gson with no registered adapters is used, so this call does not recurse back into
        // this deserializer, and the id it parses is discarded by the copy below.
        val detail = Gson().fromJson(obj, HistoryDetailData::class.java)
        return detail.copy(countConvertId = countConvertId)
    }
}
