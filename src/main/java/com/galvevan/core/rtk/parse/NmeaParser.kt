/*
 * Turns a text line into an NmeaSentence by cutting off the checksum trailer, splitting on commas
 * and dividing the address into talker and type, then offers per-type decoders that read fields by
 * fixed index. Each decoder returns null for another type, so callers can try them in turn. Every
 * numeric field goes through finiteDouble, so blanks, garbage, NaN and infinities all become null.
 */
package com.galvevan.core.rtk.parse

/**
 * NMEA 0183 parser. It covers GGA/GNS (fix quality + position + altitude), GSV (per-satellite CNR)
 * and THS (heading); other sentences are kept with their fields intact.
 *
 * [parse] returns null for a line that is not a recognisable NMEA line.
 */
object NmeaParser {
    /** Index of the first satellite's PRN field in a GSV sentence. */
    private const val GSV_FIRST_SATELLITE_FIELD = 4

    /** Sentence types recognised at the end of an address, checked in order. */
    val KINDS = listOf(
        "GGAH", "GLLH", "GNSH", "GRSH", "GSAH", "GSTH", "GSVH", "RMCH", "VTGH",
        // Standard three-letter sentence types.
        "GGA", "GNS", "RMC", "GSV", "GSA", "THS", "VTG", "GLL", "ZDA", "GST", "HDT",
        "TXT", "VLW", "ROT", "DTM",
    )

    /** Parses one complete NMEA sentence or null when the line is not a recognisable NMEA line. */
    fun parse(rawLine: String): NmeaSentence? {
        // Removing the BOM first lets the first line of a UTF-8 file still start with $.
        val line = rawLine.removePrefix("\uFEFF").trim()
        // Only lines beginning with $ or ! are accepted; anything else, including blank lines, is
        // rejected here.
        if (line.isEmpty() || (line[0] != '$' && line[0] != '!')) return null
        val star = line.lastIndexOf('*')
        // The field map covers the body between $ and the *HH checksum trailer.
        val body = if (star >= 0) line.substring(1, star) else line.substring(1)
        // split always returns at least one element, so fields[0], the address, exists even for a
        // bare "$".
        val fields = body.split(',')
        val tag = fields[0].uppercase()
        // Upper-casing lets lower-case addresses match KINDS; addresses shorter than three
        // characters carry no type and are rejected.
        if (tag.length < 3) return null
        val (talker, type) = splitTag(tag)
        // A line without a star gets null rather than false, so "unchecked" stays distinct from
        // "bad".
        val checksumOk = if (star >= 0) verifyChecksum(line) else null
        return NmeaSentence(talker, type, fields, checksumOk, line)
    }

    /** Splits the address into talker + sentence type, recognising the known types first. */
    private fun splitTag(tag: String): Pair<String, String> {
        // The first entry in KINDS that ends the address wins.
        for (kind in KINDS) {
            // The length test needs a non-empty talker, so a bare "GGA" address skips the loop and
            // falls through to become talker "" with type "GGA".
            if (tag.endsWith(kind) && tag.length > kind.length) {
                return tag.dropLast(kind.length) to kind
            }
        }
        // Standard 2-char talker + 3-char type.
        return if (tag.length >= 5) {
            // An unknown address of five or more characters keeps its last three as the type, e.g.
            // ABCDEF becomes ABC plus DEF.
            tag.dropLast(3) to tag.takeLast(3)
        } else {
            "" to tag
        }
    }

    /** NMEA integrity value: XOR of the low byte of every character in [body]. */
    fun xorChecksum(body: CharSequence): Int {
        var checksum = 0
        // Masking with 0xff keeps characters above U+00FF to one byte; e.g. "AB" gives 0x41 xor
        // 0x42 = 0x03.
        for (i in 0 until body.length) checksum = checksum xor (body[i].code and 0xff)
        return checksum
    }

    /** Verifies the *HH checksum of a complete sentence, or null when the sentence carries none. */
    fun verifyChecksum(sentence: String): Boolean? {
        val star = sentence.lastIndexOf('*')
        if (star < 0) return null
        // Trimming drops a trailing CR/LF, and take(2) ignores anything after two characters, so
        // "*47XY" is read as 47.
        val expected = sentence.substring(star + 1).trim().take(2)
        // The checksum must be two hex digits; anything shorter cannot be checked.
        if (expected.length != 2) return null
        // Hex parsing accepts either letter case; a non-hex pair such as "4G" yields null, the
        // same as a missing checksum.
        val declared = expected.toIntOrNull(16) ?: return null
        // Recompute XOR only over $ ... * (exclusive).
        return declared == xorChecksum(sentence.substring(1, star))
    }

    /** GGA or GNS into fix quality plus a RAW signed-degree position, or null for other types. */
    fun gga(sentence: NmeaSentence): GgaData? {
        // Both types are read at the same field indexes.
        if (sentence.type != "GGA" && sentence.type != "GNS") return null
        return GgaData(
            utc = sentence.field(1)?.takeIf { it.isNotBlank() },
            latDeg = ddmToDegrees(sentence.field(2), sentence.field(3)),
            lonDeg = ddmToDegrees(sentence.field(4), sentence.field(5)),
            quality = (if (sentence.type == "GNS") gnsQuality(sentence.field(6)) else intField(sentence, 6)) ?: 0,
            satellitesUsed = intField(sentence, 7),
            hdop = floatField(sentence, 8),
            altitudeM = finiteDouble(sentence.field(9)),
        )
    }

    /** GSV into its satellites in view, or null for other types. */
    fun gsv(sentence: NmeaSentence): GsvData? {
        if (sentence.type != "GSV") return null
        val satellites = mutableListOf<GsvSatellite>()
        var i = GSV_FIRST_SATELLITE_FIELD
        // The loop only takes complete groups, so 12 fields give satellites at 4 and 8 and a
        // partial trailing group is dropped.
        while (i + 3 < sentence.fields.size) {
            // Each satellite takes four fields; only the first (PRN) and fourth (SNR) are read,
            // and the two between are skipped.
            val prn = finiteDouble(sentence.field(i))?.toInt()
            val snr = finiteFloat(sentence.field(i + 3))
            satellites.add(GsvSatellite(prn, snr))
            i += 4
        }
        return GsvData(
            totalMessages = intField(sentence, 1),
            messageNumber = intField(sentence, 2),
            satellitesInView = intField(sentence, 3),
            satellites = satellites,
        )
    }

    /** THS into its heading, or null for other types. heading is null unless the mode is A. */
    fun ths(sentence: NmeaSentence): ThsData? {
        if (sentence.type != "THS") return null
        // Given "$GPTHS,123.4,A", heading reads 123.4 and the scan below finds mode A.
        val heading = finiteDouble(sentence.field(1))
        // The mode flag is the first field after the address that reads A or V, wherever it sits.
        val mode = sentence.fields.drop(1)
            .map { it.trim().uppercase() }.firstOrNull { it == "A" || it == "V" }
        // A missing mode becomes '?', and a V mode or an unreadable heading leaves valid false.
        return ThsData(
            headingDeg = heading.takeIf { mode == "A" },
            status = (mode ?: "?").first(),
            valid = mode == "A" && heading != null,
        )
    }

    /**
     * NMEA "ddmm.mmmm" coordinate plus hemisphere into signed decimal degrees (south and west
     * negative), or null when the value is absent so a half-acquired fix never decodes as 0,0.
     */
    fun ddmToDegrees(raw: String?, hemisphere: String?): Double? {
        val value = finiteDouble(raw) ?: return null
        val hemi = hemisphere?.trim()?.uppercase().orEmpty()
        // Without a hemisphere the sign is unknown, so the coordinate is dropped rather than
        // guessed positive.
        if (hemi.isEmpty()) return null
        // Truncating value/100 splits off whole degrees; e.g. 4807.038 N gives 48 degrees plus
        // 7.038 minutes, which is 48.1173.
        val degrees = (value / 100.0).toInt().toDouble()
        val minutes = value - degrees * 100.0
        val decimal = degrees + minutes / 60.0
        // Any hemisphere letter other than S or W, even an unexpected one, leaves the value
        // positive.
        return if (hemi == "S" || hemi == "W") -decimal else decimal
    }

    /** Null for a missing or non-finite number, else the parsed Double. */
    fun finiteDouble(value: String?): Double? {
        val text = value?.trim().orEmpty()
        if (text.isEmpty()) return null
        val number = text.toDoubleOrNull() ?: return null
        return if (number.isInfinite() || number.isNaN()) null else number
    }

    /**
     * Parses as Double first, so the same blank and non-finite rules apply.
     */
    fun finiteFloat(value: String?): Float? = finiteDouble(value)?.toFloat()

    private fun floatField(sentence: NmeaSentence, index: Int): Float? =
        finiteDouble(sentence.field(index))?.toFloat()

    /**
     * toInt truncates toward zero, so "7.9" becomes 7.
     */
    private fun intField(sentence: NmeaSentence, index: Int): Int? =
        finiteDouble(sentence.field(index))?.toInt()

    /**
     * GNS mode letters (one per constellation) into the matching GGA quality code, taking the
     * first letter that reports a fix; the letters are listed in quality-code order.
     */
    private fun gnsQuality(mode: String?): Int? =
        mode?.trim()?.uppercase()?.map { "NADPRFEMS".indexOf(it) }?.firstOrNull { it > 0 }
}
