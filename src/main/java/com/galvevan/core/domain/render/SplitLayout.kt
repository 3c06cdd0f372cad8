/*
 * Turns a container size and a requested primary share into a pane arrangement. resolve picks the
 * orientation from the aspect ratio and sanitises the share, and the secondary share is always
 * derived from the primary rather than stored.
 */
package com.galvevan.core.domain.render

/**
 * The resolved pane arrangement for a split view.
 *
 * [primaryFraction] is the share of the container's main axis the primary pane takes, always within
 * `[MIN_FRACTION, MAX_FRACTION]` so neither pane collapses; the secondary pane takes the remainder.
 */
data class SplitLayout(
    val orientation: SplitOrientation,
    val primaryFraction: Double,
) {
    /**
     * For a layout from resolve the primary lies in 0.2..0.8, so this does too; for example, a
     * primary of 0.7 gives 0.3.
     */
    val secondaryFraction: Double get() = 1.0 - primaryFraction

    companion object {
        /** No pane collapses below this share of the container. */
        const val MIN_FRACTION: Double = 0.2

        /** No pane takes more than this share. */
        const val MAX_FRACTION: Double = 0.8

        /** The default primary share. */
        const val DEFAULT_PRIMARY_FRACTION: Double = 0.5

        /**
         * Resolves the layout for a container of [widthPx] x [heightPx]. Wide-or-square containers split
         * side-by-side; tall containers stack. A non-finite [primaryFraction] falls back to the default.
         * A degenerate (non-positive) container resolves to `null` — there is nothing to lay out.
         */
        fun resolve(
            widthPx: Int,
            heightPx: Int,
            primaryFraction: Double = DEFAULT_PRIMARY_FRACTION,
        ): SplitLayout? {
            if (widthPx <= 0 || heightPx <= 0) return null
            // A square counts as side-by-side: 800x800 and 1200x800 split side by side, while
            // 600x1000 stacks.
            val orientation = if (widthPx >= heightPx) SplitOrientation.SIDE_BY_SIDE else SplitOrientation.STACKED
            val fraction =
                if (primaryFraction.isNaN() || primaryFraction.isInfinite()) {
                    DEFAULT_PRIMARY_FRACTION
                } else {
                    // Finite values are clamped rather than rejected: 0.05 becomes 0.2 and 0.95
                    // becomes 0.8.
                    primaryFraction.coerceIn(MIN_FRACTION, MAX_FRACTION)
                }
            return SplitLayout(orientation, fraction)
        }
    }
}
