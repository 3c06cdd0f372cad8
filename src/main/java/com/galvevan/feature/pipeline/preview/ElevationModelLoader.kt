/*
 * Exposes the view model's elevation model loading as a suspend call and adds no logic of its own.
 */
package com.galvevan.feature.pipeline.preview

import com.galvevan.core.domain.scene3d.ElevationModel

private class ElevationModelLoader(
    private val vm: PreviewViewModel,
) {
    suspend fun load(): ElevationModel? = vm.loadElevationModel()
}
