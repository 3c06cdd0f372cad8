/*
 * Holds a section view's drawing primitives together with their metric bounds and the fit that
 * maps those bounds onto unit space; the companion derives that fit as a scale and offset per
 * axis.
 */
package com.galvevan.core.domain.section

import kotlinx.serialization.Serializable

/**
 * The layout of a section view, reduced to the drawing primitives a renderer paints.
 *
 * This is **data**, not drawing. The renderer draws what it was given, and the [SectionFit]
 * plus bounds describe how the layout maps onto the panel.
 */
@Serializable
data class SectionViewData(
    val kind: SectionKind,
    val polylines: List<SectionPolyline> = emptyList(),
    /** Leader lines drawn towards the depth axis. */
    val depthLines: List<SectionPolyline> = emptyList(),
    val circles: List<SectionCircle> = emptyList(),
    val markers: List<SectionMarker> = emptyList(),
    /** Stations drawn in the section. Empty by default. */
    val stations: List<SectionStation> = emptyList(),
    /** Steps of the chainage axis. Empty by default. */
    val steps: List<SectionStep> = emptyList(),
    /** Number of nodes left out of the layout. */
    val excludedNodeCount: Int = 0,
    val boundsM: SectionBounds,
    val fit: SectionFit,
) {
    companion object {
        /**
         * The fit a renderer needs to project [bounds] into unit space on each axis independently.
         *
         * An axis with no extent keeps a scale of `1.0`, so its offset only shifts the minimum
         * to zero.
         */
        fun fitOf(bounds: SectionBounds): SectionFit {
            // Any width that is not strictly positive, including NaN, falls back to a scale of
            // 1.0. For example, minXM 10 and widthM 40 give a scale of 0.025 and an offset of
            // -0.25, so x=10 maps to 0 and x=50 maps to 1.
            val xScale = if (bounds.widthM > 0.0) 1.0 / bounds.widthM else 1.0
            // Depth follows the same rule, using heightM and minYM.
            val depthScale = if (bounds.heightM > 0.0) 1.0 / bounds.heightM else 1.0

            // The arguments are positional, in the order x scale, x offset, depth scale, depth
            // offset; reordering them would silently mix up the axes.
            return SectionFit(
                xScale,
                -bounds.minXM * xScale,
                depthScale,
                -bounds.minYM * depthScale,
            )
        }
    }
}
