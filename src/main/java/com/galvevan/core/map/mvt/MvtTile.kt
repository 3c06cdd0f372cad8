package com.galvevan.core.map.mvt

/**
 * A decoded Mapbox Vector Tile: a set of named layers. Pure data — the decoder produces it, the
 * renderer (and unit tests) consume and inspect it.
 */
public data class MvtTile(val layers: List<MvtLayer>) {

    /** The layer named [name], or null if the tile has none. */
    public fun layer(name: String): MvtLayer? = layers.firstOrNull { it.name == name }

    /** Whether the tile contains no features at all (e.g. a sea/empty tile). */
    public fun isEmpty(): Boolean = layers.all { it.features.isEmpty() }
}
