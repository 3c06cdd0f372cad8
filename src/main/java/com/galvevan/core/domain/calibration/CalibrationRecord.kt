/*
 * Holds one area's calibration result: east, north and up offsets, an optional rotation and scale,
 * the method, its control points and residuals, and the names of rejected points. The init block
 * checks every value when the object is built. Code that needs plain numbers reads
 * effectiveRotationDeg and effectiveScale instead of the nullable fields.
 */
package com.galvevan.core.domain.calibration

import kotlinx.serialization.Serializable

/**
 * 区域校准记录。
 *
 * @property areaId 关联的区域 ID
 * @property offsetEastM 东向偏移 [m]
 * @property offsetNorthM 北向偏移 [m]
 * @property offsetUpM 上向偏移 [m]
 * @property rotationDeg 旋转角度 [度]，可为 null
 * @property scale 缩放因子，可为 null
 * @property method 校准方法
 * @property controlPoints 参与计算的控制点（MANUAL 可为空）
 * @property residuals 残差
 * @property rejectedControlPointNames 被剔除的控制点名称
 * @property createdAt 创建时间戳
 */
@Serializable
data class CalibrationRecord(
    val areaId: String,
    val offsetEastM: Double,
    val offsetNorthM: Double,
    val offsetUpM: Double,
    val rotationDeg: Double? = null,
    val scale: Double? = null,
    val method: CalibrationMethod,
    val controlPoints: List<ControlPoint>,
    val residuals: Residuals,
    val rejectedControlPointNames: List<String> = emptyList(),
    val createdAt: Long,
) {
    /**
     * Each failed require throws IllegalArgumentException, so an invalid record cannot be
     * constructed.
     */
    init {
        require(areaId.isNotBlank()) { "areaId 不能为空" }
        requireFiniteInRange(offsetEastM, "offsetEastM")
        requireFiniteInRange(offsetNorthM, "offsetNorthM")
        requireFiniteInRange(offsetUpM, "offsetUpM")
        if (rotationDeg != null) {
            require(!rotationDeg.isNaN() && !rotationDeg.isInfinite()) { "rotationDeg 非法: $rotationDeg" }
        }
        if (scale != null) {
            // Scale must be finite and in (0, 1000]; for example 0.0 and 1500.0 are rejected,
            // while 1.0 passes.
            require(!scale.isNaN() && !scale.isInfinite() && scale > 0.0) { "scale 非正或非有限: $scale" }
            require(scale <= 1000.0) { "scale 超出上界: $scale" }
        }
        // MANUAL records may have no control points; every other method needs at least one.
        if (method != CalibrationMethod.MANUAL) {
            require(controlPoints.isNotEmpty()) { "$method 记录必须含控制点" }
        }
        // Both the known and measured coordinates of each point are checked, and the point name
        // appears in the error message.
        controlPoints.forEach { cp ->
            requireFiniteInRange(cp.known.eastM, "known.eastM(${cp.name})")
            requireFiniteInRange(cp.known.northM, "known.northM(${cp.name})")
            requireFiniteInRange(cp.known.upM, "known.upM(${cp.name})")
            requireFiniteInRange(cp.measured.eastM, "measured.eastM(${cp.name})")
            requireFiniteInRange(cp.measured.northM, "measured.northM(${cp.name})")
            requireFiniteInRange(cp.measured.upM, "measured.upM(${cp.name})")
        }
    }

    /**
     * A null rotation or scale falls back to the identity values, 0.0 degrees and factor 1.0.
     */
    val effectiveRotationDeg: Double get() = rotationDeg ?: 0.0
    val effectiveScale: Double get() = scale ?: 1.0
}
