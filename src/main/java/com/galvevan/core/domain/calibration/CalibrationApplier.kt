/*
 * Applies a stored calibration record to plane points in either direction, and returns the input
 * untouched when there is no record or the record's area differs from the expected one.
 */
package com.galvevan.core.domain.calibration

/**
 * 校准运行时应用器。未激活（无记录或区域不匹配）时按原样返回同一实例，并累计旁路次数。
 */
class CalibrationApplier(
    private val record: CalibrationRecord?,
    private val expectedAreaId: String? = null,
) {
    /**
     * A null expectedAreaId accepts a record from any area.
     */
    val active: Boolean get() = record != null && (expectedAreaId == null || record.areaId == expectedAreaId)
    var passthroughCount: Long = 0L
        private set

    /** 应用校准（逆变换）。未激活时按原值返回。 */
    fun apply(point: PlanePoint): PlanePoint {
        val rec = record
        // Every bypassed apply or unapply call adds one to passthroughCount, and nothing here
        // resets it.
        if (rec == null || !active) { passthroughCount++; return point }
        val thetaRad = Math.toRadians(rec.effectiveRotationDeg)
        return CalibrationMath.inverse(
            point,
            rec.offsetEastM, rec.offsetNorthM, rec.offsetUpM,
            thetaRad, rec.effectiveScale,
        )
    }

    /** 撤销校准（前向变换）。未激活时按原值返回。 */
    fun unapply(point: PlanePoint): PlanePoint {
        val rec = record
        if (rec == null || !active) { passthroughCount++; return point }
        val thetaRad = Math.toRadians(rec.effectiveRotationDeg)
        return CalibrationMath.forward(
            point,
            rec.offsetEastM, rec.offsetNorthM, rec.offsetUpM,
            thetaRad, rec.effectiveScale,
        )
    }
}
