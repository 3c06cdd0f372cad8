package com.galvevan.core.map

import androidx.compose.ui.graphics.Color

/**
 * 地图矢量要素配色（按图层名取色）。
 */
object VectorStyle {
    /** 面要素配色（按图层名）。 */
    val fills: Map<String, Color> = mapOf(
        "water" to Color(0xFFA9C8E2),
        "landcover" to Color(0xFFE9F0E5),
        "landuse" to Color(0xFFEEF0EA),
        "park" to Color(0xFFDCEBD8),
        "building" to Color(0xFFD9D5CF),
    )

    /** 线要素配色（水系/边界/交通）。 */
    val lines: Map<String, Color> = mapOf(
        "waterway" to Color(0xFFA9C8E2),
        "boundary" to Color(0xFFB3A5C7),
        "transportation" to Color(0xFF9AA7B0),
    )

    /** 高速路专属色。 */
    val MOTORWAY = Color(0xFFE0A7A7)
}
