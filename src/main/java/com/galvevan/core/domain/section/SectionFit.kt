/*
 * Maps raw coordinates linearly per axis; for example, scaleX 2 and offsetX 1 turn x = 3 into 7.
 */
package com.galvevan.core.domain.section

import kotlinx.serialization.Serializable

@Serializable
data class SectionFit(
    val scaleX: Double,
    val offsetX: Double,
    val scaleY: Double,
    val offsetY: Double,
) {
    fun normalizeX(x: Double): Double = x * scaleX + offsetX
    fun normalizeY(y: Double): Double = y * scaleY + offsetY
}
