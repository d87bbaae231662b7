/*
 * Holds one cached recognition: the API result, an optional image URL and a timestamp, plus
 * optional mask paths, user-edited dots, region box and display style, which default to empty or
 * null.
 */
package com.jason.aismartcount.data.manager

import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.DisplayStyle
import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.MaskPath
import com.jason.aismartcount.data.model.RegionBox

data class RecognitionCacheItem(
    val result: APIRecognitionResult,
    val imageUrl: String?,
    val timestamp: Long,
    val maskPaths: List<MaskPath> = emptyList(),
    val editedDots: List<Dot>? = null,  // 用户编辑后的点位坐标
    val regionBox: RegionBox? = null,  // 区域框
    val displayStyle: DisplayStyle? = null  // 显示样式
)
