/*
 * A function object that forwards a zoom factor and its centre point, cx then cy, to the view
 * model in the same argument order.
 */
package com.galvevan.app.ui.index

import com.galvevan.feature.pipeline.topology.TopologyViewModel

// 转发到 TopologyViewModel.onZoom。
internal class HomeFieldZoom(
  private val viewModel: TopologyViewModel,
) : (Double, Double, Double) -> Unit {
  override fun invoke(
    factor: Double,
    cx: Double,
    cy: Double,
  ) {
    viewModel.onZoom(factor, cx, cy)
  }
}
