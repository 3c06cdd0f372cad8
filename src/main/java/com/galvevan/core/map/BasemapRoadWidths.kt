/*
 * Computes stroke widths in pixels for map lines. A base width, chosen by road class or layer, is
 * scaled by a zoom factor and floored at MIN_WIDTH_PX.
 */
package com.galvevan.core.map

object BasemapRoadWidths {
    const val MIN_ZOOM = 10
    const val REFERENCE_ZOOM = 14
    const val MAX_ZOOM = 16
    const val MIN_WIDTH_PX = 0.4f

    private const val MOTORWAY_PX = 4f
    private const val PRIMARY_PX = 3.2f
    private const val SECONDARY_PX = 2.4f
    private const val TERTIARY_PX = 1.8f
    private const val RESIDENTIAL_PX = 1.2f
    private const val SERVICE_PX = 0.8f
    private const val WATERWAY_PX = 1.6f
    private const val BOUNDARY_PX = 1f

    private const val ZOOM_STEP = 0.12
    private const val MIN_FACTOR = 0.5

    fun roadWidthPx(roadClass: String?, zoom: Int): Float {
        val base = basePx(roadClass)
        val factor = zoomFactor(zoom).toFloat()
        return (base * factor).coerceAtLeast(MIN_WIDTH_PX)
    }

    /**
     * Only the transportation layer uses the road class. Waterway and boundary get fixed widths,
     * and unknown layers fall back to the service width.
     */
    fun lineWidthPx(layerName: String, roadClass: String?, zoom: Int): Float {
        val base = when (layerName) {
            "transportation" -> basePx(roadClass)
            "waterway" -> WATERWAY_PX
            "boundary" -> BOUNDARY_PX
            else -> SERVICE_PX
        }
        val factor = zoomFactor(zoom).toFloat()
        return (base * factor).coerceAtLeast(MIN_WIDTH_PX)
    }

    /**
     * Null and unknown classes both get the service width, and trunk roads share the motorway
     * width.
     */
    private fun basePx(roadClass: String?): Float = when (roadClass) {
        "motorway", "motorway_link" -> MOTORWAY_PX
        "trunk", "trunk_link" -> MOTORWAY_PX
        "primary", "primary_link" -> PRIMARY_PX
        "secondary", "secondary_link" -> SECONDARY_PX
        "tertiary", "tertiary_link" -> TERTIARY_PX
        "residential", "unclassified", "road" -> RESIDENTIAL_PX
        "living_street" -> RESIDENTIAL_PX
        null -> SERVICE_PX
        else -> SERVICE_PX
    }

    /**
     * Zoom is clamped to 10..16 and then scaled linearly around zoom 14: zoom 10 gives 1 + (10 -
     * 14) * 0.12 = 0.52, and zoom 16 gives 1.24.
     */
    fun zoomFactor(zoom: Int): Double {
        val z = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        return (1.0 + (z - REFERENCE_ZOOM) * ZOOM_STEP).coerceAtLeast(MIN_FACTOR)
    }
}
