package com.galvevan.core.map.mvt

/** A named layer of a tile; coordinates of its features run 0..[extent]. */
public data class MvtLayer(
    val name: String,
    val extent: Int,
    val features: List<MvtFeature>,
)
