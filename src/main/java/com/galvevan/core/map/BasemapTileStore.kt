/*
 * Loads basemap tiles as either decoded vector tiles or raster images, using raw bytes cached on
 * disk under baseDir and decoded results held in three in-memory caches of 64 entries each. Both
 * load and loadRaster get their bytes from readBytes. readBytes returns a non-empty disk file if
 * one exists; otherwise it fetches through the injected fetcher and writes the result to disk.
 * Network, IO and decoding failures all become null, but coroutine cancellation is rethrown.
 * clearMemory empties only the memory caches and leaves the disk files in place.
 */
package com.galvevan.core.map

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.galvevan.core.domain.geo.TileId
import com.galvevan.core.domain.geo.TileMemoryCache
import com.galvevan.core.map.mvt.MvtDecoder
import com.galvevan.core.map.mvt.MvtTile
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * BasemapTileStore · 底图瓦片加载器（两路）
 *
 * 两路取数：
 *  · 矢量 → 解码 [MvtTile] → 回 [BasemapPayload.Vector]
 *  · 栅格 → 解 [BitmapFactory] → 回 [BasemapPayload.Raster]
 *
 * 瓦片字节先读落盘缓存，未命中再走网络并落盘；解码结果存内存缓存（[TileMemoryCache]）。
 *
 * 取数失败（含无网）→ 回 null。
 *
 * 线程与取消：[load] 在 IO 线程执行；协程取消异常原样抛出。
 *
 * 取数器 [TileFetcher] 与缓存根目录由构造注入。
 */
class BasemapTileStore(
    /** 瓦片落盘根目录，下挂 basemap/<源>/<z>/<x>/<y>.<ext> */
    private val baseDir: File,
    /** 取数超时（毫秒），用于默认取数器。 */
    timeoutMs: Int = BASEMAP_DEFAULT_TIMEOUT_MS,
    private val fetcher: TileFetcher = RetryingTileFetcher(HttpTileFetcher(timeoutMs)),
) : BasemapTileLoader, RasterTileLoader {

    /**
     * Holds ImageBitmap wrappers for load. loadRaster keeps its own Bitmap cache, so the same
     * raster tile can be decoded once for each of the two paths.
     */
    private val rasterMem: TileMemoryCache<ImageBitmap> = TileMemoryCache(maxEntries = 64)
    private val vectorMem: TileMemoryCache<MvtTile> = TileMemoryCache(maxEntries = 64)

    override suspend fun load(source: BasemapSource, tile: TileId): BasemapPayload? {
        val info = BasemapSources.info(source)
        if (info.tileUrlTemplate == null) return null // 无瓦片模板的源不由本加载器处理
        return withContext(Dispatchers.IO) {
            try {
                // Bytes come from disk or network before the memory cache is consulted. A null
                // here (no URL, fetch failure, empty or non-2xx response) ends the call with null.
                val bytes = readBytes(source, tile) ?: return@withContext null
                if (info.vector) {
                    // 矢量：解码（命中内存复用解码结果）
                    val cached = vectorMem.get(tile)
                    if (cached != null) return@withContext BasemapPayload.Vector(cached)
                    val decoded = MvtDecoder.decode(bytes)
                    vectorMem.put(tile, decoded)
                    BasemapPayload.Vector(decoded)
                } else {
                    // 栅格：解图（命中内存复用位图）
                    val cached = rasterMem.get(tile)
                    if (cached != null) return@withContext BasemapPayload.Raster(cached)
                    // decodeByteArray returns null for bytes it cannot decode as an image; that
                    // becomes null here and nothing is cached.
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        ?: return@withContext null
                    val imgBmp = bmp.asImageBitmap()
                    rasterMem.put(tile, imgBmp)
                    BasemapPayload.Raster(imgBmp)
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (_: Exception) {
                // 网络/IO/解码失败 → 回 null
                null
            }
        }
    }

    /**
     * 取一张栅格瓦片的 [Bitmap]。
     *
     * 复用 [readBytes] 落盘 + 网络回退（与 [load] 同源），命中内存免解 · 矢量源返 null（由 [load] 走解码）。
     * 失败 → null。
     */
    override suspend fun loadRaster(source: BasemapSource, tile: TileId): Bitmap? {
        val info = BasemapSources.info(source)
        if (info.vector || info.tileUrlTemplate == null) return null // 矢量源或无瓦片模板的源不走栅格位图
        return withContext(Dispatchers.IO) {
            try {
                // Unlike load, this checks the memory cache before any disk or network read.
                val cached = rasterBitmapMem.get(tile)
                if (cached != null) return@withContext cached
                val bytes = readBytes(source, tile) ?: return@withContext null
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: return@withContext null
                rasterBitmapMem.put(tile, bmp)
                bmp
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
        }
    }

    private val rasterBitmapMem: TileMemoryCache<Bitmap> = TileMemoryCache(maxEntries = 64)

    /** 取瓦片原始字节：先命中磁盘 · 否则拉网并落盘。失败返 null。 */
    private fun readBytes(source: BasemapSource, tile: TileId): ByteArray? {
        val file = cacheFile(source, tile)
        // A zero-length file counts as a miss and is fetched again.
        if (file.isFile && file.length() > 0) return file.readBytes()
        val url = BasemapSources.tileUrl(source, tile) ?: return null
        // Only IOException maps to null here. Any other exception from the fetcher reaches the
        // caller's catch-all and still ends as null there.
        val fetched = try {
            fetcher.fetch(url)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e // 取消透传
        } catch (_: IOException) {
            return null
        }
        // A null fetch result is not written to disk, so the next request for this tile tries the
        // network again.
        if (fetched == null) return null
        // 落盘存盘（写入失败静默忽略，仍返回字节）
        runCatching { writeCache(file, fetched) }
        return fetched
    }

    private fun writeCache(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        // The bytes go to a sibling .tmp file and are then renamed. This keeps a partly written
        // tile from appearing under the final name, where readBytes would take any non-empty file
        // as a hit.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeBytes(bytes)
        tmp.renameTo(file)
    }

    /** 缓存文件：按 z/x/y 建目录，后缀按 source 声明（空则 bin）。 */
    private fun cacheFile(source: BasemapSource, tile: TileId): File {
        // Example: tile z=12, x=3370, y=1552 with an empty extension gives
        // basemap/<source.name>/12/3370/1552.bin under baseDir.
        val ext = BasemapSources.info(source).extension.ifEmpty { "bin" }
        // 落 basemap/<源>/<z>/<x>/<y>.<ext>
        return File(baseDir, "basemap/${source.name}/${tile.z}/${tile.x}/${tile.y}.$ext")
    }

    /** 清空内存缓存。 */
    fun clearMemory() {
        rasterMem.clear()
        vectorMem.clear()
        rasterBitmapMem.clear()
    }
}
