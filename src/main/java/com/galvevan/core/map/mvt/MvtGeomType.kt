package com.galvevan.core.map.mvt

/** Geometry type of a vector-tile feature, in the order of the MVT spec's enum values 0..3. */
public enum class MvtGeomType { UNKNOWN, POINT, LINESTRING, POLYGON }
