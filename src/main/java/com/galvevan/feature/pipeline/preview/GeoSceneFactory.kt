/*
 * Builds a GeoScene from the pipeline segments and room nodes. They are merged into one
 * SceneDataset, which GeoSceneBuilder turns into a scene using the view model's geoBridge and the
 * given elevation model.
 */
package com.galvevan.feature.pipeline.preview

import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.scene3d.ElevationModel
import com.galvevan.core.domain.scene3d.GeoScene
import com.galvevan.core.domain.scene3d.GeoSceneBuilder
import com.galvevan.core.domain.scene3d.SceneDataset

private class GeoSceneFactory(
    private val rawSegments: List<PipelineSegment>,
    private val roomNodes: List<PipelineNode>,
    private val vm: PreviewViewModel,
    private val elevationModel: ElevationModel,
) {
    fun create(): GeoScene = GeoSceneBuilder.build(
        SceneDataset.from(rawSegments, roomNodes),
        vm.geoBridge,
        elevationModel
    )
}
