/*
 * Converts elevations and depths in metres to scene Y values, and every entry point passes its
 * scale through normalize, so a bad scale acts as 1.0. Pipeline Y is built on groundY, so a
 * pipeline and the ground above it share the same datum and scale.
 */
package com.galvevan.core.domain.scene3d

/**
 * Maps elevation samples and pipeline depths (metres) to scene Y values.
 *
 * - Terrain elevation → surface Y = (elevationM - datumM) * scale (higher ground gives larger Y).
 * - Pipeline: surface Y at that point minus the burial depth.
 *
 * [datumM] is subtracted from every elevation so the chosen reference height sits at Y=0.
 */
object VerticalScale {

    /** Non-finite or non-positive scales fall back to 1.0. */
    fun normalize(scale: Double): Double =
        if (scale.isInfinite() || scale.isNaN() || scale <= 0.0) 1.0 else scale

    /**
     * Scene Y for a ground surface point (higher [elevationM] → larger Y).
     */
    fun groundY(elevationM: Double, datumM: Double, scale: Double): Double {
        // Example: elevation 120 m, datum 100 m and scale 2 give (120 - 100) * 2 = 40, while a
        // scale of 0 or NaN gives 20.
        val s = normalize(scale)
        // pipelineY subtracts the burial depth after this scaling, so a 3 m depth with the values
        // above gives 37.
        return (elevationM - datumM) * s
    }

    /**
     * Pipeline Y: the ground Y above it minus the burial depth, which is not scaled.
     *
     * @param groundElevationM same datum convention as [groundY]
     * @param datumM ground datum subtracted in [groundY]
     * @param burialDepthM positive metres below terrain (downward burial)
     */
    fun pipelineY(
        groundElevationM: Double,
        datumM: Double,
        burialDepthM: Double,
        scale: Double,
    ): Double = groundY(groundElevationM, datumM, scale) - burialDepthM

    /** Scale a vertical offset in metres by the normalized scale. */
    fun scaledY(yM: Double, scale: Double): Double = yM * normalize(scale)
}
