/*
 * One step of a page guide: the reveal key of the target it spotlights and the texts its bubble
 * shows. placeBelow puts the bubble under the target instead of above it.
 */
package com.galvevan.app.ui.guide

data class GuideStep(
    val key: String,
    val title: String,
    val body: String,
    val example: String,
    val placeBelow: Boolean = false,
)
