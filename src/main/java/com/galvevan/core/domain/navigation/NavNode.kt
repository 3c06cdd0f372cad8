/*
 * A navigation node whose anchored flag is computed from position on every read, so it is never
 * part of equals, hashCode or copy.
 */
package com.galvevan.core.domain.navigation

/**
 * Nodo del grafo de navegación. Sin `position` el nodo no está anclado.
 */
data class NavNode(
    val id: String,
    val name: String,
    val circuit: String,
    val aliases: List<String>,
    val position: NavPoint?,
) {
    val anchored get() = position != null
}
