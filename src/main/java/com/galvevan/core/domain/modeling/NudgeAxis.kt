/*
 * Lists the three nudge axes, and each label feeds ModelingNudge.deltaText feedback.
 */
package com.galvevan.core.domain.modeling

/**
 * 微调轴向：东 / 北 / 高程。
 */
enum class NudgeAxis(val label: String, val shortLabel: String) {
    EAST("东", "E"),
    NORTH("北", "N"),
    UP("高程", "Z"),
}
