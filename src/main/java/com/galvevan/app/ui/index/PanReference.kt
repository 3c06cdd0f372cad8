/*
 * Wraps TopologyViewModel.onPan as a two-Double function value, passing both arguments straight
 * through in order on every call.
 */
package com.galvevan.app.ui.index

import com.galvevan.feature.pipeline.topology.TopologyViewModel

internal class PanReference : Function2<Double, Double, Unit> {
    constructor(viewModel: TopologyViewModel) {
        this.viewModel = viewModel
    }

    override fun invoke(p1: Double, p2: Double) {
        this.viewModel.onPan(p1, p2)
    }

    private val viewModel: TopologyViewModel
}
