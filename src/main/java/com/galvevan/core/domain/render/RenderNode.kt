/*
 * Render-ready node with display name, aliases, optional position and its circuit.
 */
package com.galvevan.core.domain.render

import com.galvevan.core.domain.topology.ScenePoint

data class RenderNode(
    val id: String,
    val name: String,
    val aliases: List<String>,
    val position: ScenePoint?,
    val circuit: String,
)
