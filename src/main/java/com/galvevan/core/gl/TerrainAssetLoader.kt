/*
 * Abstracts opening the terrain elevation and texture streams; only the PNG texture opener cannot
 * return null.
 */
package com.galvevan.core.gl

import java.io.InputStream

/**
 * Loads the bundled terrain assets: the elevation JSON and the PNG / JPEG
 * terrain textures. The JPEG opener defaults to `null`.
 */
interface TerrainAssetLoader {
    fun openElevationJson(): InputStream?
    fun openTexturePng(): InputStream

    /** JPEG texture; null when absent. */
    fun openTextureJpeg(): InputStream? = null
}
