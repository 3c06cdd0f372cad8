package com.galvevan.core.domain.topology

import kotlinx.serialization.Serializable

/**
 * One cable segment of a named circuit, running from `from` to `to`.
 */
@Serializable
data class LedgerCableSegment(
    val circuit: String,
    val from: ScenePoint,
    val to: ScenePoint
)
