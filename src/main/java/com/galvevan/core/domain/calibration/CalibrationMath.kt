/*
 * Maps single points between two plane frames: forward rotates east/north by θ, scales, then
 * shifts by the offset, and inverse undoes those steps in reverse order.
 */
package com.galvevan.core.domain.calibration

import kotlin.math.cos
import kotlin.math.sin

/**
 * 纯数学单点相似变换/逆变换（平面旋转 + 缩放 + 平移，高程仅平移）。
 * 无状态、线程安全。
 */
object CalibrationMath {
    /** 单点前向变换。纯函数，输入不被改写。 */
    fun forward(point: PlanePoint, offsetEastM: Double, offsetNorthM: Double, offsetUpM: Double, thetaRad: Double, scale: Double): PlanePoint {
        val cosT = cos(thetaRad)
        val sinT = sin(thetaRad)
        return PlanePoint(
            eastM = offsetEastM + scale * (point.eastM * cosT - point.northM * sinT),
            northM = offsetNorthM + scale * (point.eastM * sinT + point.northM * cosT),
            upM = offsetUpM + point.upM,
        )
    }

    /** 逆变换：inverse(forward(q)) ≈ q。 */
    fun inverse(point: PlanePoint, offsetEastM: Double, offsetNorthM: Double, offsetUpM: Double, thetaRad: Double, scale: Double): PlanePoint {
        val cosT = cos(thetaRad)
        val sinT = sin(thetaRad)
        val deltaEast = point.eastM - offsetEastM
        val deltaNorth = point.northM - offsetNorthM
        // Example: with θ = 90°, scale 2 and zero offsets, forward turns (1, 0) into (0, 2), and
        // inverse returns (0, 2) to (1, 0). Height is only offset, never scaled.
        return PlanePoint(
            eastM = (cosT * deltaEast + sinT * deltaNorth) / scale,
            northM = (-sinT * deltaEast + cosT * deltaNorth) / scale,
            upM = point.upM - offsetUpM,
        )
    }
}
