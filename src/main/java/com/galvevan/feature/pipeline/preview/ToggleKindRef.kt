/*
 * Forwards each scene kind it receives to the view model's toggleKind.
 */
package com.galvevan.feature.pipeline.preview

import com.galvevan.core.domain.scene3d.SceneKind

private class ToggleKindRef(
    private val viewModel: PreviewViewModel,
) : (SceneKind) -> Unit {
    override fun invoke(kind: SceneKind) {
        viewModel.toggleKind(kind)
    }
}
