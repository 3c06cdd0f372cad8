/*
 * Samples the RTK session for about 400 ms. A child coroutine collects states into two lists and
 * is then cancelled. The lists and the state's current value are then handed to finalizeSampling.
 */
package com.galvevan.feature.modeling

import com.galvevan.core.device.RtkSessionEngine
import com.galvevan.core.domain.field.FixTier
import com.galvevan.core.domain.geo.PlanPoint

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun kotlinx.coroutines.CoroutineScope.runSampling(engine: RtkSessionEngine, viewModel: ModelingViewModel, anchor: Endpoint, proposed: SamplingAction) {
  launch {
    val snapshot = engine.state
    val collected = mutableListOf<PlanPoint>()
    val tiers = mutableListOf<FixTier>()
    val job = launch {
      snapshot.collect(SamplingCollector(viewModel, collected, tiers))
    }
    delay(400)
    job.cancel()
    viewModel.finalizeSampling(anchor, proposed, collected, tiers, snapshot.value)
  }
}
