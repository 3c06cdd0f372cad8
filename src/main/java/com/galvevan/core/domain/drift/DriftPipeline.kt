/*
 * Runs every timestamp through a static-hold filter wrapped around the supplied base filter, and
 * through heading fusion. It then packs both results, with the hold state and counters, into one
 * DriftEstimate. reset clears the hold, the heading fusion and the pipeline's own sample and gap
 * counts together.
 */
package com.galvevan.core.domain.drift

/**
 * Drift pipeline over local ENU: position filtering behind a static hold, plus heading fusion.
 */
class DriftPipeline(
    baseFilter: PositionFilter = CvEkfPositionFilter(),
    val headingFusion: HeadingFusion = HeadingFusion(),
    holdConfig: StaticHoldConfig = StaticHoldConfig(),
) {
    private val hold = StaticHoldFilter(baseFilter, holdConfig)
    private var sampleCount = 0L
    private var gapCount = 0L

    val state: HoldState get() = hold.state

    fun reset() {
        hold.reset()
        headingFusion.reset()
        sampleCount = 0
        gapCount = 0
    }

    fun process(timestampMs: Long, sample: PositionSample?): DriftEstimate {
        val est = hold.process(timestampMs, sample)
        val heading = headingFusion.process(timestampMs, sample)
        // Counts each call: a null sample counts as a gap, anything else as a sample.
        if (sample == null) gapCount++ else sampleCount++
        return DriftEstimate(
            timestampMs, est.eastM, est.northM, est.upM,
            est.velocityEastMps, est.velocityNorthMps, est.velocityUpMps,
            heading, hold.state,
            DriftDiagnostics(sampleCount, gapCount, hold.rejectedMeasurements, hold.heldFrames),
        )
    }

    fun process(sample: PositionSample) = process(sample.timestampMs, sample)

    fun processGap(timestampMs: Long) = process(timestampMs, null)
}
