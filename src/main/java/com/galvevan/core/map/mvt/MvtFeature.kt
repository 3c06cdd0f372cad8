package com.galvevan.core.map.mvt

/**
 * One feature of a layer. [lines] holds one point list per MoveTo: a single point each for
 * POINT, a line string each for LINESTRING, a ring each for POLYGON (closed by repeating its
 * first point). [tags] maps the layer's keys to String, Float, Double, Long or Boolean values.
 */
public data class MvtFeature(
    val type: MvtGeomType,
    val tags: Map<String, Any>,
    val lines: List<List<MvtPoint>>,
)
