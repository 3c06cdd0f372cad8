/*
 * Abstracts opening the terrain elevation and texture streams; each opener returns null when its
 * file cannot be opened.
 */
package com.galvevan.core.gl

import java.io.InputStream

/**
 * Loads the bundled terrain assets: the elevation JSON and the PNG / JPEG
 * terrain textures. The JPEG opener defaults to `null`.
 */
interface TerrainAssetLoader {
    fun openElevationJson(): InputStream?
    fun openTexturePng(): InputStream?

    /** JPEG texture; null when absent. */
    fun openTextureJpeg(): InputStream? = null
}
