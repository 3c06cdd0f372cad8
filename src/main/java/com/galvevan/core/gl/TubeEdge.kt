package com.galvevan.core.gl

import com.galvevan.core.domain.scene3d.SceneSpan3

/** One tube edge between two scene-space points, with its role. */
data class TubeEdge(
    val first: SceneSpan3,
    val second: SceneSpan3,
    val role: TubeEdgeRole,
)
