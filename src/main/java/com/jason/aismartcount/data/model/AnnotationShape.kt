/*
 * Lists the five marker shapes, each with a Chinese display label.
 */
package com.jason.aismartcount.data.model

// 标注形状枚举
enum class AnnotationShape(val label: String) {
    SolidCircle("实心圆"),
    HollowCircle("空心圆"),
    Square("正方形"),
    Cross("十字型"),
    Triangle("三角形")
}
