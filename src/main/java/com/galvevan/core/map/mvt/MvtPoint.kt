package com.galvevan.core.map.mvt

/** A point in tile units (0..extent, y pointing down). */
public data class MvtPoint(val x: Float, val y: Float)
