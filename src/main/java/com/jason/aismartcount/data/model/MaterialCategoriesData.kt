package com.jason.aismartcount.data.model

/**
 * 后端分类接口的 data 节点结构
 */
data class MaterialCategoriesData(
    val categories: List<MaterialCategory>,
    val version: Int? = null,
    val etag: String? = null
)
