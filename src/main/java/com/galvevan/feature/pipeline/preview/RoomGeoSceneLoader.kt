/*
 * Loads an asset geo scene for the scoped segments through the view model's geoSceneLoader. It
 * returns null whenever that loader is null.
 */
package com.galvevan.feature.pipeline.preview

import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.scene3d.AssetGeoSceneLoader

private class RoomGeoSceneLoader(
    private val vm: PreviewViewModel,
    private val scopedSegments: List<PipelineSegment>,
) {
    fun load(): AssetGeoSceneLoader.Result? = vm.geoSceneLoader?.load(scopedSegments)
}
