/*
 * Converts nodes from either an exchange import or the domain model into one serializable carrier
 * for the section engine, so later section code reads a single shape. Only the exchange path has
 * to fill gaps and coerce types; the domain path copies fields one to one.
 */
package com.galvevan.core.domain.section

import com.galvevan.core.domain.entity.NodeKind
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.exchange.PipelineExchangeV2
import kotlinx.serialization.Serializable

/**
 * Independent node carrier for the section engine, built either from an
 * exchange import's nodes or from a [PipelineNode]. [elevationMm] is
 * optional and defaults to null.
 *
 * Plan coordinates are integer mm as [Long]; [plan] derives the double form
 * in metres. An unknown [kind] string maps to [NodeKind.OTHER] rather than
 * failing.
 */
@Serializable
data class SectionNodeSource(
    val name: String,
    val kind: NodeKind,
    val planXmm: Long,
    val planYmm: Long,
    val elevationMm: Int? = null,
) {
    /** The plan projection in metres. */
    val plan: PlanPoint2 get() = PlanPoint2(xM = planXmm / 1000.0, yM = planYmm / 1000.0)

    companion object {
        // The kind string is upper-cased before the enum lookup, so "other" resolves to OTHER.
        // runCatching absorbs the lookup failure for any other unmatched string. A missing x or y
        // becomes 0, which places the node at the plan origin rather than rejecting it.
        fun from(dto: PipelineExchangeV2.NodeDto): SectionNodeSource = SectionNodeSource(
            name = dto.name,
            kind = runCatching { NodeKind.valueOf(dto.kind.uppercase()) }.getOrDefault(NodeKind.OTHER),
            planXmm = dto.x ?: 0L,
            planYmm = dto.y ?: 0L,
            elevationMm = dto.elevation,
        )

        // No defaulting happens here: every field, including a null elevation, is carried over
        // unchanged.
        fun from(node: PipelineNode): SectionNodeSource = SectionNodeSource(
            name = node.name,
            kind = node.kind,
            planXmm = node.planXmm,
            planYmm = node.planYmm,
            elevationMm = node.elevationMm,
        )
    }
}
