/*
 * Gives each parsed line one of four outcomes, and every outcome keeps the line text so callers
 * can log or count it.
 */
package com.galvevan.core.rtk.parse

/**
 * 单行解析结果。
 *
 * - [Nmea]：NMEA 语句（以 $ 或 ! 开头）。
 * - [Unicore]：UNICORE 帧（以 # 开头）。
 * - [Unknown]：空行或两种协议都不匹配。
 * - [Malformed]：形如某协议但结构损坏。
 */
sealed interface ParsedLine {
    /**
     * The parser stores the trimmed, BOM-stripped line here, not the untouched input.
     */
    val raw: String

    data class Nmea(
        override val raw: String,
        val sentence: NmeaSentence,
    ) : ParsedLine

    data class Unicore(
        override val raw: String,
        val frame: UnicoreFrame,
    ) : ParsedLine

    data class Unknown(override val raw: String) : ParsedLine

    data class Malformed(
        override val raw: String,
        val reason: String,
    ) : ParsedLine
}
