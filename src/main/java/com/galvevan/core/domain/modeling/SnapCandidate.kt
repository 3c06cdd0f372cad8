/*
 * Pairs an identified plan point with whether it is a node or a vertex.
 */
package com.galvevan.core.domain.modeling

import com.galvevan.core.domain.geo.PlanPoint

data class SnapCandidate(
    val id: String,
    val point: PlanPoint,
    val kind: SnapKind,
)
