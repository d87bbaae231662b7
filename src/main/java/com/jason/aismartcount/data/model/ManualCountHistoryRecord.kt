package com.jason.aismartcount.data.model

data class ManualCountHistoryRecord(
    val id: String,
    val imageUri: String,
    val labels: List<ManualCountLabel>,
    val dots: List<Dot>,
    val activeLabelId: String,
    val totalCount: Int,
    val createdAt: Long,
    val updatedAt: Long,
    val markerRadius: Float? = null
) {
    /**
     * Rebuilds a result from the saved record. Its totalCount comes from the dots, not from the
     * record's totalCount, so the two can differ if they were saved out of step.
     */
    fun toRecognitionResult(): APIRecognitionResult {
        val labelIds = labels.map { it.id }.toSet()
        // 当前标签已不存在时回退到第一个标签
        val safeActiveLabelId = activeLabelId.takeIf { it in labelIds }
            ?: labels.firstOrNull()?.id
        // 没有有效标签的点归入当前标签
        val restoredDots = dots.map { dot ->
            if (dot.manualLabelId == null || dot.manualLabelId !in labelIds) {
                // If labels is empty, safeActiveLabelId is null, so these dots are left without a
                // label.
                dot.copy(manualLabelId = safeActiveLabelId)
            } else {
                dot
            }
        }
        return APIRecognitionResult(
            totalCount = restoredDots.size,
            materialType = MANUAL_COUNT_CATEGORY_ID,
            dots = restoredDots,
            timestamp = createdAt.toString(),
            markerShape = "circle",
            dotsFormat = "center",
            localManualLabels = labels,
            localActiveManualLabelId = safeActiveLabelId,
            localManualRecordId = id,
            localManualImageUri = imageUri,
            localManualMarkerRadius = markerRadius
        )
    }
}
