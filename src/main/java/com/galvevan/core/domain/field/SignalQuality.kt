/*
 * Builds a one-line signal readout from a SignalSnapshot. describe joins the tier label with four
 * measured fields and sends each number through fmt, so a null, NaN or infinite value shows as
 * MISSING.
 */
package com.galvevan.core.domain.field

import java.util.Locale

/**
 * Signal-quality readout text.
 *
 * Shows the tier label followed by 卫星 · HDOP · 基线 · C/N0, with `—` for any
 * value not yet measured (e.g. a NONE-tier snapshot).
 */
object SignalQuality {

    fun describe(snapshot: SignalSnapshot): String = buildString {
        append(snapshot.tier.label)
        append(" · 卫星 ").append(snapshot.satellites?.toString() ?: MISSING)
        append(" · HDOP ").append(fmt(snapshot.hdop, 1))
        append(" · 基线 ").append(fmtMeters(snapshot.baselineM))
        append(" · C/N0 ").append(fmt(snapshot.cn0, 1))
    }

    /**
     * Locale.US keeps the decimal separator a dot on every device; for example, hdop 0.84 with one
     * decimal gives "0.8".
     */
    fun fmt(value: Double?, decimals: Int): String =
        if (value == null || value.isInfinite() || value.isNaN()) MISSING
        else String.format(Locale.US, "%.${decimals}f", value)

    /**
     * The unit is appended only to a real number, so a missing baseline reads as the bare
     * placeholder and never as "— m".
     */
    private fun fmtMeters(value: Double?): String {
        val s = fmt(value, 1)
        return if (s == MISSING) MISSING else "$s m"
    }

    /** Placeholder shown for any not-yet-measured field in the readout. */
    const val MISSING: String = "—"

    /** Empty snapshot: tier NONE, every other field unmeasured. */
    val EMPTY: SignalSnapshot = SignalSnapshot(tier = FixTier.NONE)
}
