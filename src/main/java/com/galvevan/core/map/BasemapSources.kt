/*
 * Fixed table of basemap presets: tile URL template, zoom range, attribution and license for each
 * BasemapSource, all held in one private map. info looks up a preset and all lists every preset in
 * enum order. components splits a source into the single sources that actually serve tiles, and
 * tileUrl fills in a source's template. The hybrid has no template of its own, so callers fetch it
 * by walking components and asking tileUrl for each one.
 */
package com.galvevan.core.map

import com.galvevan.core.domain.geo.TileId

/**
 * 底图源参考表。
 *
 * 提供 Sentinel-2 cloudless 卫星影像（EOX，CC-BY-4.0）、OpenFreeMap 矢量道路（OSM）
 * 以及两者叠加的 hybrid 源。
 */
object BasemapSources {
    /** EOX s2cloudless-2025 XYZ 瓦片模板（注意路径顺序为 z/y/x）。 */
    const val S2_TILE_URL: String =
        "https://tiles.maps.eox.at/wmts/1.0.0/s2cloudless-2025_3857/default/g/{z}/{y}/{x}.jpg"

    const val S2_LICENSE: String = "CC-BY-4.0"

    const val S2_ATTRIBUTION: String =
        "Sentinel-2 cloudless by EOX (CC BY 4.0)"

    /** OSM 矢量道路瓦片：OpenFreeMap planet（zxy + protobuf MVT）。 */
    const val OSM_TILE_URL: String =
        "https://tiles.openfreemap.org/planet/20261011_080001_pt/{z}/{x}/{y}.pbf"

    const val OSM_TILEJSON_URL: String = "https://tiles.openfreemap.org/planet"

    /** 当前固定使用的 OpenFreeMap planet build。 */
    const val OFM_VERSION: String = "20261011_080001_pt"

    /** OSM 瓦片最高 zoom。 */
    const val OSM_MAX_ZOOM: Int = 14

    const val OSM_ATTRIBUTION: String = "© OpenStreetMap contributors (ODbL)"

    /** 数据与引擎各自的 license。 */
    const val OSM_LICENSE: String = "ODbL (数据) · MIT (OpenFreeMap 引擎)"

    /** S2 影像瓦片最高 zoom。 */
    const val S2_MAX_ZOOM: Int = 15

    /** 由两个单源组成的 hybrid layer 归属字符串。 */
    const val HYBRID_ATTRIBUTION: String =
        "Sentinel-2 by EOX (CC BY 4.0) + © OpenStreetMap contributors (ODbL)"

    /** 默认底图源：S2 卫星影像 + OSM 道路 hybrid。 */
    val DEFAULT_SOURCE: BasemapSource = BasemapSource.S2_OSM_HYBRID

    /**
     * Every BasemapSource entry needs a row here, because info uses getValue, which throws for a
     * missing key. all maps every enum entry when the object initializes, so a new enum constant
     * without a row fails on first load. This map is declared before all so that it is already
     * built when all calls info.
     */
    private val BY_SOURCE: Map<BasemapSource, BasemapSourceInfo> = listOf(
        BasemapSourceInfo(
            source = BasemapSource.NONE,
            label = "无底图",
            attribution = "",
            license = "",
            tileUrlTemplate = null,
            minZoom = 0,
            maxZoom = 24,
            vector = false,
            extension = "",
        ),
        BasemapSourceInfo(
            source = BasemapSource.S2_IMAGERY,
            label = "Sentinel-2 影像",
            attribution = S2_ATTRIBUTION,
            license = S2_LICENSE,
            tileUrlTemplate = S2_TILE_URL,
            minZoom = 0,
            maxZoom = S2_MAX_ZOOM,
            vector = false,
            extension = "jpg",
        ),
        BasemapSourceInfo(
            source = BasemapSource.OSM_VECTOR,
            label = "OSM 矢量街道",
            attribution = OSM_ATTRIBUTION,
            license = OSM_LICENSE,
            tileUrlTemplate = OSM_TILE_URL,
            minZoom = 0,
            maxZoom = OSM_MAX_ZOOM,
            vector = true,
            extension = "pbf",
        ),
        // hybrid 没有单一 URL 模板，瓦片按 components 各自的模板拼。
        BasemapSourceInfo(
            source = BasemapSource.S2_OSM_HYBRID,
            label = "影像+街道（叠加）",
            attribution = HYBRID_ATTRIBUTION,
            license = "",
            tileUrlTemplate = null,
            minZoom = 0,
            maxZoom = S2_MAX_ZOOM,
            vector = false,
            extension = "",
        ),
    ).associateBy { it.source }

    /** 全部预设，按 [BasemapSource] 枚举顺序。 */
    val all: List<BasemapSourceInfo> = BasemapSource.entries.map { info(it) }

    fun info(source: BasemapSource): BasemapSourceInfo = BY_SOURCE.getValue(source)

    /**
     * 底图源的单源组件。
     *  - NONE → 空
     *  - 单源 → listOf(source)
     *  - hybrid → listOf(S2, OSM)
     */
    fun components(source: BasemapSource): List<BasemapSource> = when (source) {
        // NONE has no layers, so per-layer callers such as chooseLayerZooms return an empty list
        // for it.
        BasemapSource.NONE -> emptyList()

        // The order is imagery first, then roads; per-layer results from chooseLayerZooms follow
        // this order.
        BasemapSource.S2_OSM_HYBRID -> listOf(BasemapSource.S2_IMAGERY, BasemapSource.OSM_VECTOR)

        else -> listOf(source)
    }

    /** URL 模板填 z/x/y。没有模板的源返回 null。 */
    fun tileUrl(source: BasemapSource, tile: TileId): String? {
        val info = info(source)

        // NONE and the hybrid have no template, so both return null here.
        val template = info.tileUrlTemplate ?: return null
        // This is plain text replacement, so the placeholder order in the template doesn't matter.
        // For tile z=3, x=5, y=2 the imagery path ends in 3/2/5.jpg and the road path ends in
        // 3/5/2.pbf.
        return template
            .replace("{z}", tile.z.toString())
            .replace("{x}", tile.x.toString())
            .replace("{y}", tile.y.toString())
    }
}
