/*
 * Builds the scene input dataset by mapping each segment and node through SceneSegmentInput.from
 * and SceneNodeInput.from, either from an exchange document or from separate entity lists.
 */
package com.galvevan.core.domain.scene3d

import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.exchange.PipelineExchangeV2

data class SceneDataset(val segments: List<SceneSegmentInput>, val nodes: List<SceneNodeInput>) {
    companion object {
        /**
         * Both factories keep list order and length, so an empty source gives an empty dataset.
         */
        fun from(exchange: PipelineExchangeV2): SceneDataset =
            SceneDataset(
                segments = exchange.segments.map { SceneSegmentInput.from(it) },
                nodes = exchange.nodes.map { SceneNodeInput.from(it) },
            )

        fun from(segments: List<PipelineSegment>, nodes: List<PipelineNode>): SceneDataset =
            SceneDataset(
                segments = segments.map { SceneSegmentInput.from(it) },
                nodes = nodes.map { SceneNodeInput.from(it) },
            )
    }
}
