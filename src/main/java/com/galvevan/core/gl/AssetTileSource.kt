/*
 * Reads map tiles and their JSON index from assets under a configurable directory. Every read,
 * parse or decode failure becomes a diagnostic log line and a null return instead of an exception.
 */
package com.galvevan.core.gl

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.galvevan.core.domain.tiles.TileIndex

/**
 * 瓦片的生产读取：从 APK assets 读取 `<directory>/<z>/<x>/<y>.<ext>` 瓦片与 `index.json` 索引。
 *
 * 安全边界：
 * - assets 读取限定在固定路径拼接上，不经用户选择/SAF；
 * - `format` 做白名单化（仅小写字母数字，缺省回退 [DEFAULT_FORMAT]），
 *   拼进资源路径的输入始终收敛在安全字符集内。
 */
class AssetTileSource(
    private val assets: AssetManager,
    private val directory: String = DEFAULT_DIRECTORY,
) {

    /** 读 `index.json` 并解析为图层索引；缺失/损坏返回 null。 */
    fun loadIndex(): TileIndex? = try {
        // The whole file is read as text before parsing, and use closes the stream even when
        // parsing throws.
        assets.open("$directory/$INDEX_FILE").use { TileIndex.parse(it.bufferedReader().readText()) }
    } catch (e: Throwable) {
        // 读取或解析失败一律归一为诊断日志，不向上抛。
        BasemapDiagnostics.log("tile index missing/broken: ${e.message}")
        null
    }

    fun decodeTile(z: Int, x: Int, y: Int, format: String): Bitmap? = try {
        // For example, "JPG" becomes "jpg" and ".png" becomes "png", while "" or "." falls back to
        // DEFAULT_FORMAT. Only letters and digits ever reach the asset path.
        val safeFormat = format.lowercase().filter { it.isLetterOrDigit() }.ifEmpty { DEFAULT_FORMAT }
        assets.open("$directory/$z/$x/$y.$safeFormat").use { BitmapFactory.decodeStream(it) }
    } catch (e: Throwable) {
        // 只记异常类名与瓦片坐标。
        BasemapDiagnostics.log("tile decode error ${e.javaClass.simpleName}: x=$x y=$y")
        null
    }

    companion object {
        const val DEFAULT_DIRECTORY = "tiles"
        const val INDEX_FILE = "index.json"
        const val DEFAULT_FORMAT = "jpg"
    }
}
