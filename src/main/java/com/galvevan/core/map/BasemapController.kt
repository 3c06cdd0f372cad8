/*
 * Turns camera-frame updates into a per-layer tile plan, loads the missing tiles concurrently from
 * the center outward, and publishes progress through a StateFlow. Each update picks zooms from the
 * viewport center's latitude and pixel density, then builds a plan key and returns early if that
 * key is unchanged. Otherwise it publishes the new tile set, cancels the previous job and launches
 * one that fills in pixels tile by tile. The base and overlay caches outlive each plan, so tiles
 * that are already loaded are skipped, and the caches are trimmed to the current plan when a job
 * finishes.
 */
package com.galvevan.core.map

import com.galvevan.core.domain.geo.TileId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

/**
 * 把 [BasemapTilePlanner] 的计划与 [BasemapTileLoader] 的加载串起来：相机帧每次推进时规划瓦片，
 * 按由中心向外的顺序并发加载（上限 [maxConcurrency]），把已到位的瓦片像素暴露为 [BasemapFrameState]
 * 的 [BasemapFrameState.payloads]。
 *
 * - 瓦片集先发布，基线纹理（[payloads]）随后逐张补齐。
 * - 计划变化时取消旧加载；计划未变时不做任何事。
 */
class BasemapController(
    private val loader: BasemapTileLoader,
    private val scope: CoroutineScope,
    private val maxTiles: Int = 256,
    private val maxConcurrency: Int = DEFAULT_MAX_CONCURRENCY,
) {
    private val _state = MutableStateFlow(BasemapFrameState())
    val state: StateFlow<BasemapFrameState> = _state.asStateFlow()

    private var loadJob: Job? = null
    /**
     * An empty key means no active plan, so repeated NONE updates reset state only once and the
     * next real update never matches.
     */
    private var planKey: String = ""
    /**
     * Insertion-ordered tile cache that is read when pending tiles are chosen; writes from load
     * coroutines happen under the job's mutex.
     */
    private val payloads = LinkedHashMap<TileId, BasemapPayload>()
    private val overlayPayloads = LinkedHashMap<TileId, BasemapPayload>()

    // 重试用：记住最近一次的输入。
    private var lastSource: BasemapSource = BasemapSource.NONE
    /**
     * Stays null until the first update, and retry does nothing until then.
     */
    private var lastFrame: SceneGeoFrame? = null
    private var lastRect: BasemapTilePlanner.SceneRect? = null
    private var lastPxPerMeter: Double = 0.0

    /**
     * The shared Semaphore needs at least one permit, or no load could ever start.
     */
    init { require(maxConcurrency >= 1) { "maxConcurrency 必须为正" } }

    fun update(source: BasemapSource, frame: SceneGeoFrame, rect: BasemapTilePlanner.SceneRect, pxPerMeter: Double) {
        lastSource = source
        lastFrame = frame
        lastRect = rect
        lastPxPerMeter = pxPerMeter

        // Turning the basemap off drops the plan, the running job, both caches and all published
        // state.
        if (source == BasemapSource.NONE) {
            if (planKey.isNotEmpty()) {
                planKey = ""
                loadJob?.cancel()
                payloads.clear()
                overlayPayloads.clear()
                _state.value = BasemapFrameState()
            }
            return
        }

        // 组合源拆为底图层与可选的叠加层。
        val sources = BasemapSources.components(source)
        // The first component is always the base layer; a second component, if present, is the
        // overlay.
        val baseSrc = sources.first()
        val overlaySrc = sources.getOrNull(1)

        // 瓦片层级按源分层选取，依视口中心纬度与像素密度决定。
        val center = frame.sceneToWgs84(rect.centerX(), rect.centerZ()) ?: return
        val layerZooms = BasemapTilePlanner.chooseLayerZooms(source, center.latDeg, pxPerMeter)
        // Index 0 is the base zoom; the overlay uses index 1, or its source's max zoom when only
        // one zoom is returned.
        val z = layerZooms[0]
        val viewZoom = WebMercator.zoomForPxPerMeter(center.latDeg, pxPerMeter)
        val plan = BasemapTilePlanner.plan(frame, rect, z, maxTiles)

        // 叠加层（若有）按其自身层级规划，与底图并行加载。
        val overlayPlan = overlaySrc?.let { src -> BasemapTilePlanner.plan(frame, rect, layerZooms.getOrElse(1) { BasemapSources.info(src).maxZoom }, maxTiles) }

        // An example key is "S|15|a,b||16|c,d", so any change of source, zoom or tile list on
        // either layer forces a reload.
        val key = buildString {
            append(source).append('|').append(z).append('|').append(plan.tiles.joinToString(","))
            if (overlayPlan != null) append('|').append('|').append(overlayPlan.zoom).append('|').append(overlayPlan.tiles.joinToString(","))
        }
        if (key == planKey) return // 计划未变——不重新加载
        planKey = key

        val sourceChanged = _state.value.source != source
        // 底图瓦片集一旦确定即发布，像素随后逐张补齐。
        _state.value = _state.value.copy(
            source = source, zoom = z, viewZoom = viewZoom, tiles = plan.tiles,
            loading = true, failed = 0,
            overlayZoom = overlayPlan?.zoom ?: 0, overlayTiles = overlayPlan?.tiles ?: emptyList(), overlayFailed = 0,
        )

        // Tiles that a cancelled job already stored stay cached and are filtered out of the new
        // pending lists.
        loadJob?.cancel()
        if (sourceChanged) {
            payloads.clear()
            overlayPayloads.clear()
        }
        loadJob = scope.launch {
            val baseOrdered = BasemapTilePlanner.orderByCenterDistance(frame, rect, plan.tiles)
            val overlayOrdered = overlayPlan?.let { BasemapTilePlanner.orderByCenterDistance(frame, rect, it.tiles) } ?: emptyList()
            val basePending = baseOrdered.filter { !payloads.containsKey(it) }
            val overlayPending = overlayOrdered.filter { !overlayPayloads.containsKey(it) }

            val mutex = Mutex()
            // Base and overlay loads share one semaphore, so at most maxConcurrency loads run at
            // once across both layers.
            val semaphore = Semaphore(maxConcurrency)
            var baseFailed = 0
            var overlayFailed = 0
            // Waits for every load to finish before the caches are trimmed and the final state is
            // published.
            coroutineScope {
                basePending.forEach { id -> launch {
                    semaphore.acquire()
                    try {
                        val p = loader.load(baseSrc, id)
                        mutex.withLock {
                            // A null load counts as a failure; each result publishes a fresh copy
                            // of the map so collectors never share the live cache.
                            if (p == null) baseFailed++ else payloads[id] = p
                            _state.value = _state.value.copy(payloads = LinkedHashMap(payloads), failed = baseFailed)
                        }
                    } finally { semaphore.release() }
                } }
                if (overlaySrc != null) overlayPending.forEach { id -> launch {
                    semaphore.acquire()
                    try {
                        val p = loader.load(overlaySrc, id)
                        mutex.withLock {
                            if (p == null) overlayFailed++ else overlayPayloads[id] = p
                            _state.value = _state.value.copy(overlayPayloads = LinkedHashMap(overlayPayloads), overlayFailed = overlayFailed)
                        }
                    } finally { semaphore.release() }
                } }
            }
            // 视口变化后裁掉不再用到的缓存（保留当前计划的瓦片）。
            payloads.keys.retainAll(plan.tiles.toHashSet<TileId>())
            // The overlay cache is trimmed only when an overlay was planned.
            if (overlayPlan != null) overlayPayloads.keys.retainAll(overlayPlan.tiles.toHashSet<TileId>())
            // 终态：加载结束。
            _state.value = BasemapFrameState(
                source, z, viewZoom, plan.tiles, LinkedHashMap(payloads), loading = false, failed = baseFailed,
                overlayZoom = overlayPlan?.zoom ?: 0, overlayTiles = overlayPlan?.tiles ?: emptyList(),
                overlayPayloads = LinkedHashMap(overlayPayloads), overlayFailed = overlayFailed,
            )
        }
    }

    /** 重新加载：清空缓存与状态后按最近一次输入重新规划加载。 */
    fun retry() {
        if (lastSource == BasemapSource.NONE) return
        val frame = lastFrame ?: return
        val rect = lastRect ?: return
        // Clearing the key keeps update from short-circuiting on an identical plan.
        planKey = ""
        loadJob?.cancel()
        payloads.clear()
        overlayPayloads.clear()
        // Publishes empty payloads at once; update then republishes the tile set and starts
        // loading every tile again.
        _state.value = _state.value.copy(payloads = emptyMap(), failed = 0, overlayPayloads = emptyMap(), overlayFailed = 0)
        update(lastSource, frame, rect, lastPxPerMeter)
    }

    companion object { const val DEFAULT_MAX_CONCURRENCY = 6 }
}
