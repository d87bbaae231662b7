/*
 * Converts a history detail into APIRecognitionResult, normalizing each dot for display; a null
 * dot list yields an empty list, and the caller's id replaces the record's own.
 */
package com.jason.aismartcount.data.model

/**
 * 将历史详情接口中的一条记录转为 [APIRecognitionResult]，点位经 normalizedForDisplay 处理。
 */
fun HistoryDetailData.toApiRecognitionResult(canonicalCountConvertId: String): APIRecognitionResult {
    val derived = (dots ?: emptyList()).map { it.normalizedForDisplay() }
    return APIRecognitionResult(
        totalCount = totalCount,
        materialType = materialType,
        dots = derived,
        timestamp = createdAt,
        countConvertId = canonicalCountConvertId,
        markerShape = markerShape,
        dotsFormat = dotsFormat
    )
}
