/*
 * A loaded tile's content is either a decoded raster image or a parsed vector tile.
 */
package com.galvevan.core.map

import androidx.compose.ui.graphics.ImageBitmap
import com.galvevan.core.map.mvt.MvtTile

sealed interface BasemapPayload {
    data class Raster(val image: ImageBitmap) : BasemapPayload
    data class Vector(val tile: MvtTile) : BasemapPayload
}
