/*
 * Pairs the ids of matched nodes with the render nodes left unmatched.
 */
package com.galvevan.core.domain.render

data class NodeAssociation(
    val associatedIds: Set<String>,
    val unassociated: List<RenderNode>,
)
