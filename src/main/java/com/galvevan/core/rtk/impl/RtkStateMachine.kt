/*
 * Turns a stream of parsed receiver lines into the current link state, position fix and satellite
 * summary, independent of how the lines are read. accept dispatches each line by kind. GGA and
 * UNICORE position frames set the shared position and link state, GSV frames track the strongest
 * signal across a group, and THS or UNICORE heading frames set attitude. Each handler that changes
 * position or attitude calls rebuild, which recomposes the exposed RtkFix from the stored position
 * plus the latest attitude, stamped with the caller's receive time.
 */
package com.galvevan.core.rtk.impl

import com.galvevan.core.rtk.api.RtkFix
import com.galvevan.core.rtk.api.RtkLinkState
import com.galvevan.core.rtk.api.SatelliteStatus
import com.galvevan.core.rtk.api.SolutionQuality
import com.galvevan.core.rtk.parse.GgaData
import com.galvevan.core.rtk.parse.GsvData
import com.galvevan.core.rtk.parse.NmeaParser
import com.galvevan.core.rtk.parse.ParsedLine
import com.galvevan.core.rtk.parse.UnicoreFrame
import com.galvevan.core.rtk.parse.UnicoreParser

/**
 * RTK 连接状态机，与串口 IO 分离。
 *
 * 输入：每个 [ParsedLine] 的结构化结果。
 * 输出：[linkState] / [fix] / [satellites]。
 *
 * - $GxGGA 驱动 [linkState]（固定解→FIXED，其余有解→WAITING_FIX，定位无效→SEARCHING）；
 *   $GxGSV 累计最大 CN0；$GxTHS 提供航向。
 * - UNICORE 航向帧 → heading/pitch/baseline；UNICORE 位置帧 → 位置与状态。
 */
internal class RtkStateMachine(
    /** true = 单天线模式：输出的 headingDeg/pitchDeg/baselineM 恒为 null */
    private val singleAntenna: Boolean = false,
) {
    /**
     * Written by markSearching, reset, markLinkLost and the position handlers; ParsedLine kinds
     * that are ignored leave it as it is.
     */
    private var state: RtkLinkState = RtkLinkState.SEARCHING

    /** 最后一次有效定位（GGA 或 UNICORE 位置帧），供 rebuild 合成 [RtkFix] */
    private var position: Position? = null
    /**
     * Derived value, rewritten only by rebuild, an invalid GGA or the clearing calls.
     */
    private var currentFix: RtkFix? = null
    private var currentSatellites: SatelliteStatus? = null
    /**
     * Shared between handlers: GSV accumulates it, and GGA copies it into the SatelliteStatus it
     * builds.
     */
    private var maxCn0: Float? = null
    /**
     * Attitude outlives position updates, and a THS sentence replaces only the heading, not the
     * pitch or baseline.
     */
    private var headingDeg: Double? = null
    private var pitchDeg: Double? = null
    private var baselineM: Float? = null

    val linkState: RtkLinkState get() = state
    val fix: RtkFix? get() = currentFix
    val satellites: SatelliteStatus? get() = currentSatellites

    /** 回到 SEARCHING，保留已有解 */
    fun markSearching() {
        state = RtkLinkState.SEARCHING
    }

    /**
     * Unlike markSearching this drops every stored value, and unlike markLinkLost it leaves a
     * state that invalid GGA frames may keep resetting to SEARCHING.
     */
    fun reset() {
        state = RtkLinkState.SEARCHING
        position = null
        currentFix = null
        currentSatellites = null
        maxCn0 = null
        headingDeg = null
        pitchDeg = null
        baselineM = null
    }

    /**
     * 进入 [RtkLinkState.LOST] 并清空所有解；之后无效的 GGA 不会把状态改回 SEARCHING。
     */
    fun markLinkLost() {
        state = RtkLinkState.LOST
        position = null
        currentFix = null
        currentSatellites = null
        maxCn0 = null
        headingDeg = null
        pitchDeg = null
        baselineM = null
    }

    /**
     * One NMEA sentence is offered to all three parsers, and each parser that recognises it
     * updates its own part. receivedAtMs comes from the caller and becomes the fix timestamp.
     */
    fun accept(parsed: ParsedLine, receivedAtMs: Long) {
        when (parsed) {
            is ParsedLine.Nmea -> {
                val s = parsed.sentence
                NmeaParser.gga(s)?.let { onGga(it, receivedAtMs) }
                NmeaParser.gsv(s)?.let { onGsv(it) }
                // The heading is stored even in single-antenna mode, but rebuild suppresses it
                // from the output.
                NmeaParser.ths(s)?.let { ths ->
                    if (ths.valid && ths.headingDeg != null) {
                        headingDeg = ths.headingDeg
                        rebuild(receivedAtMs)
                    }
                }
            }
            is ParsedLine.Unicore -> onUnicore(parsed.frame.name, parsed.frame, receivedAtMs)
            is ParsedLine.Unknown, is ParsedLine.Malformed -> {}
        }
    }

    private fun onGga(gga: GgaData, receivedAtMs: Long) {
        // Satellite status is refreshed even when the frame carries no valid position.
        currentSatellites = SatelliteStatus(gga.satellitesUsed, gga.hdop, maxCn0)
        val quality = qualityFromGga(gga.quality)
        // An unusable GGA drops position and fix but keeps the attitude. LOST is preserved, so
        // only a usable position frame moves the state off LOST.
        if (quality == SolutionQuality.INVALID || gga.latDeg == null || gga.lonDeg == null) {
            position = null
            currentFix = null
            if (state != RtkLinkState.LOST) state = RtkLinkState.SEARCHING
            return
        }
        // A missing altitude is stored as 0.0.
        position = Position(
            latDeg = gga.latDeg,
            lonDeg = gga.lonDeg,
            altM = gga.altitudeM ?: 0.0,
            quality = quality,
            hdop = gga.hdop,
            satellitesUsed = gga.satellitesUsed,
        )
        // For example, quality code 4 gives FIXED and state FIXED, while code 2 gives SINGLE and
        // state WAITING_FIX.
        state = when (quality) {
            SolutionQuality.FIXED -> RtkLinkState.FIXED
            // FLOAT/SINGLE 都是有解但未固定
            else -> RtkLinkState.WAITING_FIX
        }
        rebuild(receivedAtMs)
    }

    private fun onGsv(gsv: GsvData) {
        // Example: a group whose packets peak at 38 and then 45 leaves 45. If packet 1 of the next
        // group never arrives, the old maximum carries on.
        if (gsv.messageNumber == 1) maxCn0 = null // 新一组的第一包，重新累计
        gsv.satellites.mapNotNull { it.snr }.maxOrNull()?.let { top ->
            val current = maxCn0
            if (current == null || top > current) maxCn0 = top
        }
        // 保留 GGA 提供的星数与 HDOP，只更新最大 CN0
        currentSatellites = currentSatellites?.copy(maxCn0 = maxCn0)
            ?: SatelliteStatus(null, null, maxCn0)
    }

    private fun onUnicore(name: String, frame: UnicoreFrame, receivedAtMs: Long) {
        // A heading frame always returns here, so it is never also checked as a position frame.
        if (UnicoreParser.isHeading(name)) {
            val h = UnicoreParser.parseHeading(frame)
            // Invalid frames, and every frame in single-antenna mode, keep the previous attitude.
            if (h.valid && !singleAntenna) {
                headingDeg = h.headingDeg
                pitchDeg = h.pitchDeg
                baselineM = h.baselineM
                rebuild(receivedAtMs)
            }
            return
        }
        if (UnicoreParser.isPosition(name)) {
            val pvt = UnicoreParser.parsePvt(frame)
            val quality = qualityFromUnicorePosType(pvt.posType)
            // Unlike an invalid GGA, a rejected frame changes nothing. For example, an unlisted
            // posType maps to INVALID, so the fix and state stay as they were.
            if (!pvt.valid || pvt.latDeg == null || pvt.lonDeg == null || quality == SolutionQuality.INVALID) return
            // The frame gives no HDOP or satellite count on this path, so the fix carries null for
            // both until a usable GGA replaces the position.
            position = Position(
                latDeg = pvt.latDeg,
                lonDeg = pvt.lonDeg,
                altM = pvt.heightM ?: 0.0,
                quality = quality,
                hdop = null,
                satellitesUsed = null,
            )
            state = if (quality == SolutionQuality.FIXED) RtkLinkState.FIXED else RtkLinkState.WAITING_FIX
            rebuild(receivedAtMs)
        }
    }

    /**
     * Without a position the fix is cleared, so attitude alone never produces a fix.
     */
    private fun rebuild(receivedAtMs: Long) {
        val p = position ?: run { currentFix = null; return }
        currentFix = RtkFix(
            latDeg = p.latDeg,
            lonDeg = p.lonDeg,
            altM = p.altM,
            headingDeg = if (singleAntenna) null else headingDeg,
            pitchDeg = if (singleAntenna) null else pitchDeg,
            baselineM = if (singleAntenna) null else baselineM,
            quality = p.quality,
            hdop = p.hdop,
            satellitesUsed = p.satellitesUsed,
            timestampMs = receivedAtMs,
        )
    }

    private class Position(
        val latDeg: Double,
        val lonDeg: Double,
        val altM: Double,
        val quality: SolutionQuality,
        val hdop: Float?,
        val satellitesUsed: Int?,
    )

    /**
     * UNICORE types are upper-cased before matching, so "narrow_int" maps to FIXED. A null type
     * maps to INVALID.
     */
    companion object {
        /** GGA 质量码 → [SolutionQuality] */
        fun qualityFromGga(code: Int): SolutionQuality = when (code) {
            // Any code outside 1 to 5 becomes INVALID, so a GGA carrying it clears the position.
            4 -> SolutionQuality.FIXED
            5 -> SolutionQuality.FLOAT
            1, 2, 3 -> SolutionQuality.SINGLE
            else -> SolutionQuality.INVALID
        }

        /** UNICORE posType → [SolutionQuality]；未知类型为 INVALID */
        fun qualityFromUnicorePosType(posType: String?): SolutionQuality =
            when (posType?.uppercase()) {
                "SINGLE", "DGPS", "PSRDIFF" -> SolutionQuality.SINGLE
                "NARROW_FLOAT", "L1_FLOAT", "WIDE_FLOAT", "PPP_CONVERGING" -> SolutionQuality.FLOAT
                "L1_INT", "NARROW_INT", "WIDE_INT", "PPP" -> SolutionQuality.FIXED
                else -> SolutionQuality.INVALID
            }
    }
}
