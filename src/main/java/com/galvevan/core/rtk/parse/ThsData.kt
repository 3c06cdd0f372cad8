package com.galvevan.core.rtk.parse

/** $xxTHS：真航向 + 模式字符。 */
data class ThsData(
    val headingDeg: Double?,
    val status: Char,
    /** 数据是否有效。 */
    val valid: Boolean,
)
