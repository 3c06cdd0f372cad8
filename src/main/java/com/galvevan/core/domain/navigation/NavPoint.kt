/*
 * A two-coordinate point, x and z, both Doubles, used for node and edge positions.
 */
package com.galvevan.core.domain.navigation

data class NavPoint(val xM: Double, val zM: Double)
