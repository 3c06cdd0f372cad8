/*
 * A function object that passes the viewport width, then the height, as integers straight to the
 * view model each time it is invoked.
 */
package com.galvevan.app.ui.index

import com.galvevan.feature.pipeline.topology.TopologyViewModel

// 转发到 TopologyViewModel.onViewportChanged。
internal class HomeFieldViewport(
  private val viewModel: TopologyViewModel,
) : (Int, Int) -> Unit {
  override fun invoke(
    w: Int,
    h: Int,
  ) {
    viewModel.onViewportChanged(w, h)
  }
}
