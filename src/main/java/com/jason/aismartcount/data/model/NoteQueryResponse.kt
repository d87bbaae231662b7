package com.jason.aismartcount.data.model

/**
 * 查询备注API返回的数据结构
 */
data class NoteQueryResponse(
    val success: Boolean,
    val code: Int,
    val message: String? = null,
    val data: NoteModel? = null,
    val error: String? = null
)
