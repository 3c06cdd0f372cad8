/*
 * Builds 3D scene node inputs from either exchange node records or domain nodes, dividing
 * millimetre plan coordinates by 1000 to give metres.
 */
package com.galvevan.core.domain.scene3d

import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.exchange.PipelineExchangeV2

/**
 * Node input for the 3D scene: a named node with its kind and plan position.
 * Sources carry plan coordinates in millimetres; they are converted to metres here.
 */
data class SceneNodeInput(
    val name: String,
    val kind: String,
    val planXm: Double,
    val planYm: Double,
) {
    companion object {
        private const val MM_PER_M = 1000.0

        /**
         * A missing x or y becomes 0, so such a node sits at the plan origin; for example, x =
         * 2500 gives planXm = 2.5.
         */
        fun from(dto: PipelineExchangeV2.NodeDto): SceneNodeInput =
            SceneNodeInput(dto.name, dto.kind, (dto.x ?: 0L) / MM_PER_M, (dto.y ?: 0L) / MM_PER_M)

        fun from(node: PipelineNode): SceneNodeInput =
            SceneNodeInput(node.name, node.kind.name, node.planXmm / MM_PER_M, node.planYmm / MM_PER_M)
    }
}
