/*
 * Serializable two-component float vector with a shared zero constant.
 */
package com.galvevan.core.common.math

import kotlinx.serialization.Serializable

@Serializable
data class Vec2(val x: Float, val y: Float) {
    companion object { val ZERO = Vec2(0f, 0f) }
}
