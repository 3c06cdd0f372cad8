/*
 * Describes one source: its label, licensing text, optional tile URL template, zoom range and tile
 * format.
 */
package com.galvevan.core.map

data class BasemapSourceInfo(
    val source: BasemapSource,
    val label: String,
    val attribution: String,
    val license: String,
    val tileUrlTemplate: String?,
    val minZoom: Int,
    val maxZoom: Int,
    val vector: Boolean,
    val extension: String,
)
