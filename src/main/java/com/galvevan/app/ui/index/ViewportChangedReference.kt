/*
 * Turns TopologyViewModel.onViewportChanged into a two-Int function value that forwards both
 * arguments in order each time it is invoked.
 */
package com.galvevan.app.ui.index

import com.galvevan.feature.pipeline.topology.TopologyViewModel

internal class ViewportChangedReference : Function2<Int, Int, Unit> {
    constructor(viewModel: TopologyViewModel) {
        this.viewModel = viewModel
    }

    override fun invoke(p1: Int, p2: Int) {
        this.viewModel.onViewportChanged(p1, p2)
    }

    private val viewModel: TopologyViewModel
}
