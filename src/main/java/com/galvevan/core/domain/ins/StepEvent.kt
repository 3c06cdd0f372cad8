package com.galvevan.core.domain.ins

/**
 * 室内航位推算（Dead Reckoning）引擎。纯模型，零平台依赖，零网络。
 *
 * 设计要点：
 * - [StepDetector]：基于线加速度垂直分量的峰值检测 + 静止判定。
 * - [DeadReckoning]：把"最近一次 fix + 此后到当前时刻的步点与航向"叠加，回推当前
 *   位置；超过 [DeadReckoning.DEFAULT_MAX_AGE_MS] 后返回 null，交给上层决策。
 * - 传感器样本由上层直接构造送入；本模块不持有 IMU 引用。
 */

/** 单步事件：以"步长 + 航向"作为位移单元。 */
data class StepEvent(
    /** 该步点发生的时刻（ms）。 */
    val timeMs: Long,
    /** 航向（rad），北起顺时针。 */
    val headingRad: Double,
    /** 步长（m）。 */
    val lengthM: Double,
)
