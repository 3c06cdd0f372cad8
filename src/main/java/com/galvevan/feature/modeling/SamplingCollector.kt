/*
 * The caller owns both lists, and they are always appended together, so index i in each describes
 * the same sample.
 */
package com.galvevan.feature.modeling

import com.galvevan.core.device.SessionState
import com.galvevan.core.domain.field.FixTier
import com.galvevan.core.domain.geo.PlanPoint

import kotlinx.coroutines.flow.FlowCollector

// Records the plan position and fix tier of every session update that has a pose.
internal class SamplingCollector(
  private val viewModel: ModelingViewModel,
  private val collected: MutableList<PlanPoint>,
  private val tiers: MutableList<FixTier>,
) : FlowCollector<SessionState> {
  override suspend fun emit(value: SessionState) {
    val pose = value.pose ?: return
    // A pose that poseToPlan cannot convert is also dropped before either list grows, which keeps
    // the two lists aligned.
    val plan = ModelingLogic.poseToPlan(value, viewModel.geoBridge, viewModel.calibrationApplier) ?: return
    collected += plan
    tiers += FixTier.of(pose.quality)
  }
}
