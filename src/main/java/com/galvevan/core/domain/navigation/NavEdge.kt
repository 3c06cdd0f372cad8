/*
 * Links two nodes by id within a circuit, carrying both endpoint positions and a length.
 */
package com.galvevan.core.domain.navigation

data class NavEdge(
    val id: String,
    val circuit: String,
    val fromId: String,
    val toId: String,
    val from: NavPoint,
    val to: NavPoint,
    val lengthM: Double,
)
