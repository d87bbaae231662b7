package com.jason.aismartcount.data.model

/**
 * 后端分类接口响应
 */
data class MaterialCategoriesApiResponse(
    val code: Int,
    val message: String,
    val data: MaterialCategoriesData?
)
