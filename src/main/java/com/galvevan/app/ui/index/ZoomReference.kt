/*
 * Exposes TopologyViewModel.onZoom as a three-Double function value; each invocation forwards its
 * arguments unchanged and in the same order.
 */
package com.galvevan.app.ui.index

import com.galvevan.feature.pipeline.topology.TopologyViewModel

internal class ZoomReference : Function3<Double, Double, Double, Unit> {
    constructor(viewModel: TopologyViewModel) {
        this.viewModel = viewModel
    }

    override fun invoke(p1: Double, p2: Double, p3: Double) {
        this.viewModel.onZoom(p1, p2, p3)
    }

    private val viewModel: TopologyViewModel
}
