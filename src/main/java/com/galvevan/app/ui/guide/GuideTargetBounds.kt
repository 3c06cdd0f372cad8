/*
 * A window-space rectangle in pixels, given by its four Float edges.
 */
package com.galvevan.app.ui.guide

data class GuideTargetBounds(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
