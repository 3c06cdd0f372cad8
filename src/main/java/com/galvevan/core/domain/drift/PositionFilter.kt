package com.galvevan.core.domain.drift

/**
 * Common interface for position-fusion filters.
 */
interface PositionFilter {

    /**
     * Feed one measurement (or null when no measurement is available this tick)
     * and return the filter's position estimate.
     */
    fun process(timestampMs: Long, sample: PositionSample?): PositionEstimate

    /** Drop all state. */
    fun reset()

    /**
     * Number of prediction-only [process] calls. Defaults to 0.
     */
    val gapPredictions: Long get() = 0

    /**
     * Number of [process] calls whose measurement was rejected. Defaults to 0.
     */
    val rejectedMeasurements: Long get() = 0
}
