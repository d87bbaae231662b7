package com.jason.aismartcount.data.model

/**
 * 材料分类配置响应
 */
data class MaterialCategoriesResponse(
    val categories: List<MaterialCategory>,
    val version: Int? = null,  // 配置版本号
    val etag: String? = null   // ETag
)
