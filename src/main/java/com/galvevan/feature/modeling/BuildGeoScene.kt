/*
 * Builds a geo scene from the dataset with its segments replaced by the merge result's segments,
 * using the view model's geo bridge and the given elevation model.
 */
package com.galvevan.feature.modeling

import com.galvevan.core.domain.scene3d.ElevationModel
import com.galvevan.core.domain.scene3d.GeoScene
import com.galvevan.core.domain.scene3d.GeoSceneBuilder
import com.galvevan.core.domain.scene3d.MergeResult
import com.galvevan.core.domain.scene3d.SceneDataset

suspend fun buildGeoScene(dataset: SceneDataset, merge: MergeResult, viewModel: ModelingViewModel, elevation: ElevationModel?): GeoScene =
  GeoSceneBuilder.build(dataset.copy(segments = merge.segments), viewModel.geoBridge, elevation)
