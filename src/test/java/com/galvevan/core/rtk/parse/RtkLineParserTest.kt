/*
 * Tests RtkLineParser's split of raw lines into Nmea, Unicore, Unknown and Malformed results, and
 * the field decoders NmeaParser and UnicoreParser applied to them. NMEA cases cover GGA, GNS, GSV
 * and THS, including signed coordinates, empty fields and checksum checks. The '#'-prefixed frames
 * are split into name, fields and checksum, then read as heading or position data.
 */
package com.galvevan.core.rtk.parse

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RtkLineParserTest {
    /**
     * The cast makes any test fail at once if the line is not classified as NMEA.
     */
    private fun nmea(line: String) = (RtkLineParser.parse(line) as ParsedLine.Nmea).sentence

    @Test
    fun ggaDecodesSignedPositionQualityAndChecksum() {
        // A leading byte-order mark and a trailing CRLF are tolerated, and the checksum still
        // passes.
        val north = nmea("\uFEFF\$GNGGA,080000.00,3015.1234567,N,12010.7654321,E,4,24,0.6,12.345,M,7.0,M,1.0,0000*53\r\n")
        assertEquals(true, north.checksumOk)
        assertEquals("GN" to "GGA", north.talker to north.type)
        val gga = NmeaParser.gga(north)!!
        // ddmm.mmmmm becomes degrees plus minutes over 60: 3015.1234567 gives 30 + 15.1234567/60 ≈
        // 30.252058.
        assertEquals(30 + 15.1234567 / 60, gga.latDeg!!, 1e-12)
        assertEquals(120 + 10.7654321 / 60, gga.lonDeg!!, 1e-12)
        assertEquals(4, gga.quality)
        assertEquals(24, gga.satellitesUsed)
        assertEquals(0.6f, gga.hdop!!, 0f)
        assertEquals(12.345, gga.altitudeM!!, 0.0)

        // S and W make latitude and longitude negative.
        val south = NmeaParser.gga(nmea("\$GNGGA,080001.00,3015.1234567,S,12010.7654321,W,5,18,0.9,12.3,M,7.0,M,1.0,0000*5D"))!!
        assertTrue(south.latDeg!! < 0 && south.lonDeg!! < 0)

        // Empty fields give nulls rather than zeros, while the quality 0 is kept.
        val empty = NmeaParser.gga(nmea("\$GNGGA,080002.00,,,,,0,00,99.9,,M,,M,,*4B"))!!
        assertNull(empty.latDeg)
        assertNull(empty.altitudeM)
        assertEquals(0, empty.quality)
        // GNS gives a mode letter per constellation in place of the number: R is RTK fixed.
        assertEquals(4, NmeaParser.gga(nmea("\$GNGNS,080003.00,3015.1234567,N,12010.7654321,E,RRN,24,0.6,12.3,7.0,,"))!!.quality)

        // A wrong checksum gives false, and a sentence with no '*' gives null, meaning no check
        // was made.
        assertEquals(false, nmea("\$GNGGA,080002.00,,,,,0,00,99.9,,M,,M,,*4C").checksumOk)
        assertNull(nmea("\$GNGGA,080002.00,,,,,0,00,99.9,,M,,M,,").checksumOk)
    }

    @Test
    fun gsvSatellitesAndThsHeading() {
        // Four satellite blocks, and the empty SNR of satellite 16 becomes null.
        val gsv = NmeaParser.gsv(nmea("\$GPGSV,2,2,08,15,40,083,38,16,17,308,,17,07,344,30,18,22,228,31*79"))!!
        assertEquals(2, gsv.messageNumber)
        assertEquals(listOf(15, 16, 17, 18), gsv.satellites.map { it.prn })
        assertEquals(listOf(38f, null, 30f, 31f), gsv.satellites.map { it.snr })
        // gga returns null for a sentence of another type.
        assertNull(NmeaParser.gga(nmea("\$GPGSV,2,2,08,15,40,083,38*79")))

        val ths = NmeaParser.ths(nmea("\$GPTHS,123.4,A*33"))!!
        assertEquals(123.4, ths.headingDeg!!, 0.0)
        assertTrue(ths.valid)
        // Status V marks the heading invalid and nulls it, even though 77.0 is present.
        val invalid = NmeaParser.ths(nmea("\$GPTHS,77.0,V*10"))!!
        assertEquals('V', invalid.status)
        assertFalse(invalid.valid)
        assertNull(invalid.headingDeg)
    }

    @Test
    fun unicoreHeadingAndPositionFrames() {
        // Header fields before ';' are separate from the data. The text after '*' is kept as
        // given, and the quotes around SOL_COMPUTED are removed.
        val heading = RtkLineParser.parse(
            "#UNIHEADINGA,COM1,0,55.0,FINE,2190,1000,0,18,0;\"SOL_COMPUTED\",NARROW_INT,1.2345,123.45,-1.5,0.0*1a2b3c4d",
        ) as ParsedLine.Unicore
        assertEquals("UNIHEADINGA", heading.frame.name)
        assertEquals("1a2b3c4d", heading.frame.checksum)
        assertTrue(UnicoreParser.isHeading(heading.frame.name))
        val h = UnicoreParser.parseHeading(heading.frame)
        assertEquals("SOL_COMPUTED", h.solStatus)
        assertEquals(1.2345f, h.baselineM!!, 0f)
        assertEquals(123.45, h.headingDeg!!, 0.0)
        assertEquals(-1.5, h.pitchDeg!!, 0.0)
        assertTrue(h.valid)
        // INSUFFICIENT_OBS with empty values gives an invalid heading.
        val unsolved = UnicoreParser.parse("#HEADINGA,COM1;INSUFFICIENT_OBS,NONE,,,*00")!!
        assertFalse(UnicoreParser.parseHeading(unsolved).valid)

        // The frame name is matched without regard to case. Data order is position type, height,
        // latitude, longitude.
        val pvt = UnicoreParser.parsePvt(UnicoreParser.parse("#pvtslna,COM1;NARROW_FLOAT,12.5,30.25,120.18*ff")!!)
        assertEquals("NARROW_FLOAT", pvt.posType)
        assertEquals(30.25, pvt.latDeg!!, 0.0)
        assertEquals(120.18, pvt.lonDeg!!, 0.0)
        assertEquals(12.5, pvt.heightM!!, 0.0)
        assertTrue(pvt.valid)
        // Position type NONE gives an invalid result.
        assertFalse(UnicoreParser.parsePvt(UnicoreParser.parse("#PVTSLNA,COM1;NONE,,,*ff")!!).valid)
    }

    @Test
    fun linesOfNeitherProtocolAreUnknownAndBrokenOnesMalformed() {
        // Blank or plain text is Unknown, not an error. A bare "$G" or a '#' frame with no name
        // before ';' counts as Malformed.
        assertTrue(RtkLineParser.parse("   ") is ParsedLine.Unknown)
        assertTrue(RtkLineParser.parse("OK") is ParsedLine.Unknown)
        assertTrue(RtkLineParser.parse("\$G") is ParsedLine.Malformed)
        assertTrue(RtkLineParser.parse("#;SOL_COMPUTED") is ParsedLine.Malformed)
        // isIgnored holds for the result of a frame whose name begins with a digit.
        assertTrue(RtkLineParser.isIgnored(RtkLineParser.parse("#1BAD,COM1;X")))
    }
}
