/*
 * Refers to the image database file for an area; the version defaults to 1 and the marker count to
 * 0.
 */
package com.galvevan.core.ar.api

data class ImgdbRef(
    val areaId: String,
    val file: String,
    val version: Int = 1,
    val markerCount: Int = 0,
)
