/*
 * A function object that forwards a pan delta, dx then dy, to the held view model without scaling
 * or checks.
 */
package com.galvevan.app.ui.index

import com.galvevan.feature.pipeline.topology.TopologyViewModel

// 转发到 TopologyViewModel.onPan。
internal class HomeFieldPan(
  private val viewModel: TopologyViewModel,
) : (Double, Double) -> Unit {
  override fun invoke(
    dx: Double,
    dy: Double,
  ) {
    viewModel.onPan(dx, dy)
  }
}
