package com.jason.aismartcount.data.model

/**
 * 备注保存响应
 */
data class NoteResponse(
    val code: Int,
    val message: String,
    val data: NoteSaveData? = null,
    val success: Boolean = false,
    val error: String? = null
)
