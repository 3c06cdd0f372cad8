package com.galvevan.feature.modeling

import com.galvevan.core.domain.field.FixTier
import com.galvevan.core.domain.geo.PlanPoint

/** 현재 FIX 위치 + 품질 Gate 평가. */
data class EndpointSample(
    val endpoint: Endpoint,
    val point: PlanPoint,
    val tier: FixTier,
    val gate: ModelingLogic.EndpointGate,
    val action: SamplingAction = SamplingAction.RESET,
)
