package com.galvevan.core.domain.alignment

/**
 * 标志物对齐解。
 *
 * - [transform]：对齐后的 [PlanTransform]。
 * - [rotationDeg]：旋转角（度）。
 * - [translationXMm]/[translationYMm]：图纸平移分量（mm）。
 * - [residualErrorMm]：残差（mm），无则 null。
 * - [sizeCheckText]：尺寸比对说明，无则 null。
 * - [axisNote]：坐标轴说明。
 */
data class MarkerAlignmentSolution(
    val transform: PlanTransform,
    val rotationDeg: Double,
    val translationXMm: Long,
    val translationYMm: Long,
    val residualErrorMm: Int? = null,
    val sizeCheckText: String? = null,
    val axisNote: String = "",
)
