/*
 * Opens the three terrain inputs (elevation JSON, PNG ground texture, JPEG satellite texture) as
 * raw streams from one assets subdirectory. Each public opener delegates to a single private
 * helper, which turns any open failure into a logged null.
 */
package com.galvevan.core.gl

import android.content.res.AssetManager
import java.io.InputStream

/**
 * 生产用 [TerrainAssetLoader]：从 APK assets 读取地形贴图与高程数据。
 * 目录可配置，默认 `exchange/`。
 * 文件缺失/读失败只写诊断日志并返回 null（由上游决定如何回报/回退）。
 */
class AssetTerrainLoader(
    private val assets: AssetManager,
    private val directory: String = DEFAULT_DIRECTORY,
) : TerrainAssetLoader {

    override fun openElevationJson(): InputStream? = open(ELEVATION_FILE)
    override fun openTexturePng(): InputStream? = open(TEXTURE_FILE)
    override fun openTextureJpeg(): InputStream? = open(SATELLITE_TEXTURE_FILE)

    /**
     * The caller owns the returned stream and must close it. On failure, only the bare file name
     * goes to the diagnostic log.
     */
    private fun open(file: String): InputStream? = try {
        assets.open("$directory/$file")
    } catch (e: Exception) {
        BasemapDiagnostics.log("terrain asset missing: $file")   // 文件名，非路径/用户内容
        null
    }

    companion object {
        /** 默认 assets 子目录。 */
        const val DEFAULT_DIRECTORY = "exchange"
        const val ELEVATION_FILE = "elevation.json"
        const val TEXTURE_FILE = "terrain-ground.png"
        const val SATELLITE_TEXTURE_FILE = "terrain-satellite.jpg"
    }
}
