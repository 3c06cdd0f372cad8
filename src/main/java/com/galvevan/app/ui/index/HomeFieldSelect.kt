/*
 * A function object that passes a Mercator point and a zoom level to the view model's select,
 * unchanged and in the same order.
 */
package com.galvevan.app.ui.index

import com.galvevan.feature.pipeline.topology.TopologyViewModel

// 转发到 TopologyViewModel.select。
internal class HomeFieldSelect(
  private val viewModel: TopologyViewModel,
) : (Double, Double, Double) -> Unit {
  override fun invoke(
    mercatorX: Double,
    mercatorY: Double,
    zoomLevel: Double,
  ) {
    viewModel.select(mercatorX, mercatorY, zoomLevel)
  }
}
