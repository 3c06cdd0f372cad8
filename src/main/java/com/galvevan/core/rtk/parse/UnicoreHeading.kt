package com.galvevan.core.rtk.parse

/**
 * `#HEADING` 帧解码结果。
 */
data class UnicoreHeading(
    /** solution status，如 INSUFFICIENT_OBS / SOL_COMPUTED。 */
    val solStatus: String?,
    /** position type，如 NONE / NARROW_INT / SINGLE。 */
    val posType: String?,
    /** 基线长度（米，双天线）。 */
    val baselineM: Float?,
    /** 航向角（度）。 */
    val headingDeg: Double?,
    /** 俯仰角（度）。 */
    val pitchDeg: Double?,
    /** 数据是否有效。 */
    val valid: Boolean,
)
