package com.galvevan.core.domain.calibration

import kotlinx.serialization.Serializable

/**
 * 局部 ENU 平面内的一个点（单位：米）。
 *
 * @property eastM 向东 / x（水平）。
 * @property northM 向北 / y（水平）。
 * @property upM 向上 / z（垂直）。
 */
@Serializable
data class PlanePoint(
    val eastM: Double,
    val northM: Double,
    val upM: Double,
) {
    /** 三个坐标均为有限 [Double]（非 NaN / ±∞）。 */
    fun isFinite(): Boolean = eastM.isFinite() && northM.isFinite() && upM.isFinite()
}
