package com.galvevan.core.domain.preview

/**
 * Per-member resolution along a chain: the chainage of the chain point and
 * the member's own start/end clip.
 *
 * All values are in the pixel-sampled chainage system, not metres.
 */
data class ChainMemberResolution(
    val memberId: String,
    val chainagePx: Double,
    val memberStartPx: Double,
    val memberEndPx: Double,
)
