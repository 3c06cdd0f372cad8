/*
 * Holds the navigation session thresholds and rejects invalid values at construction, so every
 * instance has non-negative distances and at least one no-RTK tick.
 */
package com.galvevan.core.domain.navigation

/**
 * 导航会话阈值。
 *
 * @param arrivalRadiusM 到达 / 抵达航点判定半径，默认 1.0 m。
 * @param offRouteThresholdM 偏航阈值，默认 2.0 m。
 * @param noRtkTicks 失 RTK 判定拍数，默认 3，至少为 1。
 */
data class NavSessionConfig(
    val arrivalRadiusM: Double = 1.0,
    val offRouteThresholdM: Double = 2.0,
    val noRtkTicks: Int = 3,
) {
    init {
        require(arrivalRadiusM >= 0.0) { "到达半径不能为负：$arrivalRadiusM" }
        require(offRouteThresholdM >= 0.0) { "偏航阈值不能为负：$offRouteThresholdM" }
        require(noRtkTicks >= 1) { "失 RTK 拍数至少为 1：$noRtkTicks" }
    }
}
