/*
 * Adapts TopologyViewModel.select into a three-Double function value that forwards its arguments
 * unchanged and in order on every invocation.
 */
package com.galvevan.app.ui.index

import com.galvevan.feature.pipeline.topology.TopologyViewModel

internal class SelectReference : Function3<Double, Double, Double, Unit> {
    constructor(viewModel: TopologyViewModel) {
        this.viewModel = viewModel
    }

    override fun invoke(p1: Double, p2: Double, p3: Double) {
        this.viewModel.select(p1, p2, p3)
    }

    private val viewModel: TopologyViewModel
}
