/*
 * Sorts one text line by its first character and passes it to NmeaParser or UnicoreParser. A null
 * result from either parser becomes Malformed.
 */
package com.galvevan.core.rtk.parse

/**
 * 门面：按首字符分派 NMEA / UNICORE（NMEA: $ !，UNICORE: #）。
 *
 * 对空行或"既非 NMEA 也非 UNICORE"的行返回 [ParsedLine.Unknown]，
 * 对"形如某协议但结构损坏"返回 [ParsedLine.Malformed]。
 */
object RtkLineParser {
    fun parse(rawLine: String): ParsedLine {
        // Removes a leading BOM before trimming, so the first line of a stream still starts with
        // its marker character.
        val line = rawLine.removePrefix("\uFEFF").trim()
        if (line.isEmpty()) return ParsedLine.Unknown(line)

        return when (line[0]) {
            '$', '!' ->
                NmeaParser.parse(line)?.let { ParsedLine.Nmea(line, it) }
                    ?: ParsedLine.Malformed(line, "NMEA 语句结构损坏")

            '#' ->
                UnicoreParser.parse(line)?.let { ParsedLine.Unicore(line, it) }
                    ?: ParsedLine.Malformed(line, "UNICORE 帧结构损坏")

            else -> ParsedLine.Unknown(line)
        }
    }

    /** 只有 Unknown / Malformed 算"忽略"。 */
    fun isIgnored(parsed: ParsedLine): Boolean = parsed is ParsedLine.Unknown || parsed is ParsedLine.Malformed
}
