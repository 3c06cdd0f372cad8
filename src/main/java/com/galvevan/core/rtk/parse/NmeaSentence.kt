/*
 * Holds one line as NmeaParser splits it; the field list keeps the address at index 0, and the
 * checksum verdict is kept apart so callers decide whether to trust a failed line.
 */
package com.galvevan.core.rtk.parse

/**
 * A single NMEA 0183 sentence split into its [talker]+[type] header and its [fields].
 */
data class NmeaSentence(
    /** Talker id taken from the address, or empty when the address is only a type. */
    val talker: String,
    /** Sentence type, e.g. GGA, RMC, GSV, ZDA. */
    val type: String,
    /** All comma-separated fields, header included, so field N is index N. Checksum stripped. */
    val fields: List<String>,
    /** True/false if a trailing *HH was checked, null if absent or unreadable. */
    val checksumOk: Boolean?,
    /** The line with any leading BOM removed and surrounding whitespace trimmed. */
    val raw: String,
) {
    /**
     * An index past the end gives null instead of throwing, while an empty field between commas
     * comes back as an empty string.
     */
    fun field(index: Int): String? = fields.getOrNull(index)
}
