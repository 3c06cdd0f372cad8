/*
 * Groups section pipes for one line at an anchor chainage and derives their depth and offset
 * extents.
 */
package com.galvevan.core.domain.preview

data class CrossSection(
    val pipes: List<SectionPipe>,
    val lineLabel: String,
    val anchorChainageM: Double,
    /** Radius of the section, in metres. */
    val radiusM: Double,
) {
    val isEmpty: Boolean get() = pipes.isEmpty()
    /**
     * All four extents return 0.0 for no pipes; check isEmpty.
     */
    val minDepthM: Double get() = pipes.minOfOrNull { it.depthM } ?: 0.0
    val maxDepthM: Double get() = pipes.maxOfOrNull { it.depthM } ?: 0.0
    val minOffsetM: Double get() = pipes.minOfOrNull { it.offsetM } ?: 0.0
    val maxOffsetM: Double get() = pipes.maxOfOrNull { it.offsetM } ?: 0.0
}
