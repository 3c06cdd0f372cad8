/*
 * Turns `#`-prefixed Unicore log lines into UnicoreFrame values and decodes heading and position
 * bodies. parse drops the checksum after the last '*' and splits header from body at the first
 * ';'. It then splits each part with splitFields. isHeading and isPosition let a caller choose
 * between parseHeading and parsePvt by frame name. Both decoders read fields by index with
 * getOrNull, so a short body yields null values rather than errors.
 */
package com.galvevan.core.rtk.parse

/**
 * Parse and classify `#`-prefixed Unicore log lines.
 *
 * Field semantics (0-indexed):
 * - HEADING body: 0 = solStatus, 1 = posType, 2 = length, 3 = heading, 4 = pitch.
 * - PVTSLN body: 0 = posType, 1 = height, 2 = lat, 3 = lon.
 *
 * Parsing is tolerant (no throw on odd input).
 */
object UnicoreParser {

    // Body indices per the Unicore log format.
    private const val HEADING_SOL_STATUS = 0
    private const val HEADING_POS_TYPE = 1

    private const val PVTSLN_POS_TYPE = 0
    private const val PVTSLN_HEIGHT = 1
    private const val PVTSLN_LAT = 2
    private const val PVTSLN_LON = 3

    /**
     * Tested after uppercase(), so a lowercase name such as #pvtslna still matches.
     */
    private val NAME_REGEX = Regex("[A-Z][A-Z0-9_]*")

    private val HEADING_NAMES =
        setOf("UNIHEADINGA", "UNIHEADINGB", "UNIHEADING2", "HEADINGA", "HEADINGB", "HEADING2")

    private val PVTSLN_NAMES = setOf("PVTSLNA", "PVTSLNB", "PVTSLN")

    private val INVALID_POS_TYPES = setOf("", "NONE", "INVALID")

    fun isHeading(name: String): Boolean = name in HEADING_NAMES

    fun isPosition(name: String): Boolean = name in PVTSLN_NAMES

    /**
     * Parse a raw log line into a [UnicoreFrame], or null if it isn't a `#`-prefixed log line.
     * Tolerant: never throws.
     */
    fun parse(rawLine: String): UnicoreFrame? {
        // Drops a leading byte order mark before trimming, so a first line read with a BOM still
        // starts with '#'.
        val line = rawLine.removePrefix("\uFEFF").trim()
        if (!line.startsWith("#")) return null

        // Strip trailing "*<hex checksum>" (last '*' anywhere in the line).
        val starIdx = line.lastIndexOf('*')
        val checksum: String?
        val content: String
        // Example: "#PVTSLNA,COM1;SINGLE,12.3*AB" gives content "#PVTSLNA,COM1;SINGLE,12.3" and
        // checksum "AB". A bare trailing '*' gives a null checksum.
        if (starIdx >= 0) {
            content = line.substring(0, starIdx)
            val cs = line.substring(starIdx + 1).trim()
            checksum = cs.ifEmpty { null }
        } else {
            content = line
            checksum = null
        }

        // Split header / body at the first ';'.
        val semiIdx = content.indexOf(';')
        // Without a ';' the whole content is header and the body is empty.
        val header = if (semiIdx >= 0) content.substring(0, semiIdx) else content
        val body = if (semiIdx >= 0) content.substring(semiIdx + 1) else ""

        val headerFields = splitFields(header)
        val messageName = headerFields.firstOrNull() ?: return null
        // The first header field is the message name, uppercased so lookups in the name sets
        // ignore case.
        val name = messageName.removePrefix("#").trim().uppercase()

        if (!NAME_REGEX.matches(name)) return null

        val headerTail = headerFields.drop(1)
        // An empty body gives no fields, not the single empty field that splitFields would return.
        val bodyFields = if (body.isEmpty()) emptyList() else splitFields(body)

        return UnicoreFrame(name, headerTail, bodyFields, checksum, line)
    }

    fun parseHeading(frame: UnicoreFrame): UnicoreHeading {
        val body = frame.bodyFields
        fun field(index: Int): String? = body.getOrNull(index)

        val sol = clean(field(HEADING_SOL_STATUS))
        val pos = clean(field(HEADING_POS_TYPE))

        return UnicoreHeading(
            solStatus = sol,
            posType = pos,
            baselineM = NmeaParser.finiteFloat(field(2)),
            headingDeg = NmeaParser.finiteDouble(field(3)),
            pitchDeg = NmeaParser.finiteDouble(field(4)),
            valid = isSolved(sol, pos),
        )
    }

    fun parsePvt(frame: UnicoreFrame): UnicorePvt {
        val body = frame.bodyFields
        fun field(index: Int): String? = body.getOrNull(index)

        val posType = clean(field(PVTSLN_POS_TYPE))

        return UnicorePvt(
            posType = posType,
            latDeg = NmeaParser.finiteDouble(field(PVTSLN_LAT)),
            lonDeg = NmeaParser.finiteDouble(field(PVTSLN_LON)),
            heightM = NmeaParser.finiteDouble(field(PVTSLN_HEIGHT)),
            valid = posType != null && posType.uppercase() !in INVALID_POS_TYPES,
        )
    }

    /** Solved = solStatus == "SOL_COMPUTED" AND posType present AND not invalid. */
    private fun isSolved(solStatus: String?, posType: String?): Boolean {
        // The status match ignores case, and a null or any other status counts as unsolved.
        if (solStatus?.uppercase() != "SOL_COMPUTED") return false
        return posType != null && posType.uppercase() !in INVALID_POS_TYPES
    }

    private fun clean(value: String?): String? {
        // Trims whitespace and then surrounding quote characters, so a quoted "NARROW_INT" becomes
        // NARROW_INT. A blank or quotes-only field becomes null.
        val trimmed = value?.trim()?.trim('"') ?: return null
        return trimmed.ifEmpty { null }
    }

    /** Split a field block on commas, treating a `"`-quoted section as one field (commas inside ignored). */
    fun splitFields(text: String): List<String> {
        val fields = ArrayList<String>()
        val current = StringBuilder()
        var inQuotes = false

        for (ch in text) {
            when {
                // Quote characters stay in the field text; clean strips them for decoded fields.
                ch == '"' -> {
                    inQuotes = !inQuotes
                    current.append(ch)
                }
                ch == ',' && !inQuotes -> {
                    fields.add(current.toString())
                    current.setLength(0)
                }
                else -> current.append(ch)
            }
        }
        // The last field is always added, so n commas give n+1 fields and an empty string gives
        // one empty field.
        fields.add(current.toString())
        return fields
    }
}
