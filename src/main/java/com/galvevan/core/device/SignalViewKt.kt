/*
 * Converts engine-side RTK readings into field-layer values: each solution quality maps one-to-one
 * onto a fix tier, and a signal becomes a snapshot whose numeric readings are converted to Double
 * while nulls pass through.
 */
package com.galvevan.core.device

import com.galvevan.core.domain.field.FixTier
import com.galvevan.core.domain.field.SignalSnapshot
import com.galvevan.core.rtk.api.RtkSignal
import com.galvevan.core.rtk.api.SolutionQuality

/** Maps an engine [SolutionQuality] to the field-layer [FixTier]. */
fun SolutionQuality.toFixTier(): FixTier = when (this) {
    SolutionQuality.FIXED -> FixTier.FIXED
    SolutionQuality.FLOAT -> FixTier.FLOAT
    SolutionQuality.SINGLE -> FixTier.SINGLE
    // INVALID has no same-named tier and becomes NONE.
    SolutionQuality.INVALID -> FixTier.NONE
}

/**
 * Projects a raw [RtkSignal] into the engine-independent [SignalSnapshot].
 *
 * Values absent on the signal (null) stay `null` in the snapshot.
 */
fun RtkSignal.toSignalSnapshot(): SignalSnapshot = SignalSnapshot(
    tier = quality.toFixTier(),
    satellites = satellitesUsed,
    hdop = hdop?.toDouble(),
    baselineM = baselineM?.toDouble(),
    cn0 = maxCn0?.toDouble(),
)
