/*
 * Holds antenna setup advice text and grades the current fix as GOOD, WAIT or MOVE from label,
 * satellite count and HDOP.
 */
package com.galvevan.core.domain.field

/** 天线架设与信号建议文案，以及按定位状态给出的建议结论。 */
object AntennaAdvice {
    const val TITLE = "天线架设与信号建议"

    val POINTS: List<String> = listOf(
        "尽量选择开阔、无高大遮挡的位置，远离建筑物、树冠与金属结构",
        "接收机天线保持竖直朝上，主天线与从天线间距按设备说明固定，避免贴近地面或车体",
        "双天线定向时保持两根天线同高、朝向一致，避免相互遮挡",
        "远离高压线、对讲机与大功率电台，减少电磁干扰导致的失锁",
        "出现长时间浮动/单点解时，先在原地静置等待固定解，再开始巡视",
    )

    fun text(): String = POINTS.joinToString("\n") { "· $it" }

    /** 建议等级：良好 / 静置等待 / 换位。 */
    enum class Level { GOOD, WAIT, MOVE }

    /** 天线建议结论：等级、标题与说明。 */
    data class Assessment(val level: Level, val headline: String, val detail: String)

    fun assess(fixLabel: String, satellites: Int?, hdop: Double?): Assessment {
        val fixed = fixLabel.contains("固定")
        /**
         * Only known values count as weak, so a null count or HDOP never makes it weak.
         */
        val weak = (satellites != null && satellites < 12) || (hdop != null && hdop > 2.5)
        return when {
            // A missing count becomes 0 and a missing HDOP 9.9, so GOOD needs both known; e.g.
            // fixed, 22 satellites and HDOP 1.2 is GOOD.
            fixed && (satellites ?: 0) >= 20 && (hdop ?: 9.9) <= 1.5 ->
                Assessment(Level.GOOD, "当前架设条件良好", "固定解且卫星充足，可直接开始巡视。")
            // With 15 satellites and HDOP 2.0 on a float label, this gives WAIT.
            !weak && !fixLabel.contains("无解") ->
                Assessment(Level.WAIT, "可用，建议静置等固定解", "先在原地静置 10–30 秒，待固定解稳定后再记录或纠偏。")
            else ->
                Assessment(Level.MOVE, "信号弱，建议换位", "移到开阔、无树冠/楼体遮挡处，天线竖直朝上，远离金属与高压线。")
        }
    }
}
