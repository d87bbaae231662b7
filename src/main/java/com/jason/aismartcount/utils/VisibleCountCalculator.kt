/*
 * Counts dots that pass two filters: first the preselection region, applied only when the mode is
 * not OFF and a box exists, then the mask paths checked through MaskPathHelper.isDotMasked. Both
 * non-OFF modes filter the same way here.
 */
package com.jason.aismartcount.utils

import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.MaskPath
import com.jason.aismartcount.data.model.RegionBox

/**
 * 统一的可见圆点数量计算器
 * 合并预筛选区域过滤和蒙版路径过滤逻辑
 */
object VisibleCountCalculator {

    /**
     * 计算当前可见圆点数量
     * 根据预筛选模式过滤出在识别范围内的圆点，再排除被蒙版覆盖的点
     *
     * @param dots 所有圆点列表
     * @param mode 预筛选模式：OFF / HIDE_BUT_COUNT / SHOW_AND_COUNT
     * @param regionBox 预筛选区域框
     * @param maskPaths 蒙版路径列表
     * @return 可见圆点数量
     */
    fun visibleCount(
        dots: List<Dot>,
        mode: RegionPreselectionMode,
        regionBox: RegionBox?,
        maskPaths: List<MaskPath>
    ): Int {
        // 根据预筛选模式过滤出范围内的圆点
        val inRangeDots = when (mode) {
            // OFF counts every dot and ignores the box.
            RegionPreselectionMode.OFF -> dots
            RegionPreselectionMode.HIDE_BUT_COUNT,
            RegionPreselectionMode.SHOW_AND_COUNT -> {
                // With no box, both active modes fall back to all dots; for example, 10 dots and a
                // null box give 10 before masking.
                regionBox?.let { box ->
                    dots.filter { box.contains(it) }
                } ?: dots
            }
        }

        // 排除蒙版覆盖的圆点
        return if (maskPaths.isEmpty()) {
            inRangeDots.size
        } else {
            if (inRangeDots.isEmpty()) {
                0
            } else {
                // A dot for which isDotMasked returns true is dropped, so 5 in-range dots with 2
                // masked give 3.
                inRangeDots.count { !MaskPathHelper.isDotMasked(it.x, it.y, maskPaths) }
            }
        }
    }
}
