/*
 * Summary-table row whose subtotal is computed from length and quantity on each read.
 */
package com.jason.aismartcount.data.model

/**
 * 计算汇总表行
 */
data class FormSummaryRow(
    val id: String,
    val categoryName: String,
    val length: Double = 0.0,  // 长度尺寸
    val quantity: Int = 0     // 数量
) {
    /**
     * 小计 = 长度尺寸 × 数量
     */
    val subtotal: Double
        get() = length * quantity

    /**
     * With quantity 4, passing length 2.5 gives a subtotal of 10.0.
     */
    fun withLength(newLength: Double): FormSummaryRow = copy(length = newLength)
}
