/*
 * Holds an Alipay order string that Gson may read from either a camelCase or a snake_case key.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class AlipayPayParams(
    @SerializedName("orderString")
    val orderString: String?,
    @SerializedName("order_string")
    val orderStringSnake: String?
)
