/*
 * Maps a medium name to a colour Int, and keeps a separate highlight colour outside that mapping.
 */
package com.galvevan.core.domain.scene3d

object SceneColors {
    const val GAS = 0xE6FFC107.toInt()
    const val WATER = 0xE62196F3.toInt()
    const val COMM = 0xE69C27B0.toInt()
    const val DRAIN = 0xE64CAF50.toInt()
    const val ELECTRIC = 0xE6F44336.toInt()
    const val OTHER = 0xE690A4AE.toInt()

    const val HIGHLIGHT = 0xE600E5FF.toInt()

    /**
     * Matching ignores case, both COMM and COMMUNICATION give COMM, and null or any unknown name
     * gives OTHER.
     */
    fun byMedium(medium: String?): Int = when (medium?.uppercase()) {
        "GAS" -> GAS
        "WATER" -> WATER
        "COMM", "COMMUNICATION" -> COMM
        "DRAIN" -> DRAIN
        "ELECTRIC" -> ELECTRIC
        else -> OTHER
    }
}
