/*
 * Holds one process-wide list of history records for export: setSelectedRecords replaces it,
 * getSelectedRecords reads it without clearing, and clearSelectedRecords resets it, so a reader
 * gets null before any set call or after a clear.
 */
package com.jason.aismartcount.data.manager

import com.jason.aismartcount.data.model.HistoryRecord

/**
 * 表格选择管理器
 *
 * 单例，保存当前选中的记录数据
 */
object FormSelectionManager {

    /**
     * 当前选中的记录列表
     */
    private var selectedRecords: List<HistoryRecord>? = null

    /**
     * 设置选中的记录
     * @param records 要导出的历史记录列表
     */
    fun setSelectedRecords(records: List<HistoryRecord>) {
        selectedRecords = records
    }

    /**
     * 清除选中的记录
     */
    fun clearSelectedRecords() {
        selectedRecords = null
    }

    /**
     * 获取选中的记录（但不清除）
     * @return 选中的记录列表，如果未设置则返回null
     */
    fun getSelectedRecords(): List<HistoryRecord>? {
        return selectedRecords
    }
}
