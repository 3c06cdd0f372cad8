/*
 * Tests RtkStateMachine by parsing each line with RtkLineParser and passing the result to accept
 * with a timestamp. The cases cover how GGA quality drives the link state and fix, how LOST holds
 * until a usable position, how GSV groups set the strongest CN0, how heading and pitch join the
 * fix, and how '#'-prefixed position frames set the fix.
 */
package com.galvevan.core.rtk.impl

import com.galvevan.core.rtk.api.RtkLinkState
import com.galvevan.core.rtk.api.SolutionQuality
import com.galvevan.core.rtk.parse.RtkLineParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RtkStateMachineTest {
    /**
     * Quality 4 with 24 satellites and N/E hemispheres.
     */
    private val fixed = "\$GNGGA,080000.00,3015.1234567,N,12010.7654321,E,4,24,0.6,12.345,M,7.0,M,1.0,0000*53"
    /**
     * Quality 5 with 18 satellites in the S/W hemispheres.
     */
    private val float = "\$GNGGA,080001.00,3015.1234567,S,12010.7654321,W,5,18,0.9,12.3,M,7.0,M,1.0,0000*5D"
    /**
     * Quality 0 with empty position fields and 00 satellites.
     */
    private val noFix = "\$GNGGA,080002.00,,,,,0,00,99.9,,M,,M,,*4B"
    /**
     * Baseline 1.5, heading 90.0 and pitch 2.0, in that order, as 490 to 492 confirm.
     */
    private val heading = "#UNIHEADINGA,COM1;SOL_COMPUTED,NARROW_INT,1.5,90.0,2.0*00"

    private fun RtkStateMachine.feed(line: String, atMs: Long = 0) = accept(RtkLineParser.parse(line), atMs)

    @Test
    fun ggaQualityDrivesLinkStateAndFix() {
        val m = RtkStateMachine()
        // Quality 5 is float: the fix is set, but the link only waits for a fixed solution.
        m.feed(float, 1_000)
        assertEquals(RtkLinkState.WAITING_FIX, m.linkState)
        assertEquals(SolutionQuality.FLOAT, m.fix!!.quality)
        m.feed(fixed, 2_000)
        assertEquals(RtkLinkState.FIXED, m.linkState)
        assertEquals(SolutionQuality.FIXED, m.fix!!.quality)
        assertEquals(24, m.fix!!.satellitesUsed)
        assertEquals(2_000L, m.fix!!.timestampMs)
        // Quality 0 drops the fix but still updates the satellite count, to 0.
        m.feed(noFix)
        assertEquals(RtkLinkState.SEARCHING, m.linkState)
        assertNull(m.fix)
        assertEquals(0, m.satellites!!.used)
    }

    @Test
    fun lostHoldsThroughInvalidGgaUntilAUsablePosition() {
        val m = RtkStateMachine()
        m.feed(fixed)
        m.markLinkLost()
        assertNull(m.fix)
        // An unusable GGA does not leave LOST; the float GGA at 467 does.
        m.feed(noFix)
        assertEquals(RtkLinkState.LOST, m.linkState)
        m.feed(float)
        assertEquals(RtkLinkState.WAITING_FIX, m.linkState)
    }

    @Test
    fun gsvKeepsTheStrongestCn0OfTheCurrentGroup() {
        val m = RtkStateMachine()
        m.feed("\$GPGSV,2,1,08,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45*75")
        // Message 2 belongs to the same group as message 1, so the maximum stays 46; its empty SNR
        // is skipped.
        m.feed("\$GPGSV,2,2,08,15,40,083,38,16,17,308,,17,07,344,30,18,22,228,31*79")
        assertEquals(46f, m.satellites!!.maxCn0!!, 0f)
        // Message number 1 again starts a new group, so only this sentence counts: max(38, 30, 31)
        // = 38.
        m.feed("\$GPGSV,2,1,08,15,40,083,38,16,17,308,,17,07,344,30,18,22,228,31*79")
        assertEquals(38f, m.satellites!!.maxCn0!!, 0f)
        // GGA updates the used count but leaves the GSV maximum unchanged.
        m.feed(fixed)
        assertEquals(24, m.satellites!!.used)
        assertEquals(38f, m.satellites!!.maxCn0!!, 0f)
    }

    @Test
    fun attitudeJoinsThePositionUnlessSingleAntenna() {
        val dual = RtkStateMachine()
        // A heading with no position yet creates no fix. It is kept and joined to the next one.
        dual.feed(heading)
        assertNull(dual.fix)
        dual.feed(fixed)
        assertEquals(90.0, dual.fix!!.headingDeg!!, 0.0)
        assertEquals(2.0, dual.fix!!.pitchDeg!!, 0.0)
        assertEquals(1.5f, dual.fix!!.baselineM!!, 0f)
        // THS replaces the heading but keeps the pitch from the earlier heading frame.
        dual.feed("\$GPTHS,123.4,A*33")
        assertEquals(123.4, dual.fix!!.headingDeg!!, 0.0)
        assertEquals(2.0, dual.fix!!.pitchDeg!!, 0.0)

        // With singleAntenna set, both the heading frame and THS are ignored.
        val single = RtkStateMachine(singleAntenna = true)
        single.feed(heading)
        single.feed("\$GPTHS,123.4,A*33")
        single.feed(fixed)
        assertNull(single.fix!!.headingDeg)
        assertNull(single.fix!!.baselineM)
    }

    @Test
    fun unicorePositionFramesSetTheFixAndRejectedOnesChangeNothing() {
        val m = RtkStateMachine()
        // NARROW_INT gives FIXED. The fields are height, latitude and longitude, so latDeg is
        // 30.25.
        m.feed("#PVTSLNA,COM1;NARROW_INT,12.5,30.25,120.18*ff", 5)
        assertEquals(RtkLinkState.FIXED, m.linkState)
        assertEquals(30.25, m.fix!!.latDeg, 0.0)
        // PPP_CONVERGING counts as float, so the link moves to WAITING_FIX.
        m.feed("#PVTSLNA,COM1;PPP_CONVERGING,12.5,30.26,120.18*ff")
        assertEquals(RtkLinkState.WAITING_FIX, m.linkState)
        // An unrecognised position type leaves the previous fix in place: latitude 30.26, quality
        // FLOAT.
        m.feed("#PVTSLNA,COM1;SBAS_WEIRD,1,2,3*ff")
        assertEquals(30.26, m.fix!!.latDeg, 0.0)
        assertEquals(SolutionQuality.FLOAT, m.fix!!.quality)
    }
}
