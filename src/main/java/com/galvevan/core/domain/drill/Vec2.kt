/*
 * A 2D point or offset in metres on the drill's station plane (x east, y north).
 */
package com.galvevan.core.domain.drill

/** 站心平面坐标（米）：x 向东，y 向北。 */
data class Vec2(val x: Double, val y: Double)
