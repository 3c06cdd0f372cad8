/*
 * Builds a GeoScene from the bundled pipeline and elevation assets, with Room-edited segments laid
 * over them, and reports any failure as a Fallback with a reason instead of throwing. load runs in
 * a fixed order: read and parse the pipeline, read and parse the elevation, convert to a
 * SceneDataset, merge the edited segments, then build. The first failure stops the chain.
 */
package com.galvevan.core.domain.scene3d

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.exchange.PipelineExchangeV2Parser
import com.galvevan.core.domain.geo.DefaultGeoBridge
import com.galvevan.core.domain.geo.GeoBridge

/**
 * 把打包进 assets 的 3D 交付物（pipeline-3d-fixed.json + elevation.json）装载成可绘制的
 * [GeoScene]，**与相机 / 平台无关**。
 *
 * 注入读取器 [readAssetText]，核心层保持纯 Kotlin。缺文件 / 解析失败 / 几何构建失败 /
 * 无地理数据 → [Result.Fallback]。
 */
class AssetGeoSceneLoader(
    private val readAssetText: (path: String) -> String?,
    private val bridge: GeoBridge = DefaultGeoBridge(),
) {

    sealed interface Result {
        /** [replacedSegments]：被 Room 中同 id 编辑段替换的管段条数。 */
        data class Loaded(
            val geoScene: GeoScene,
            /** 合并后的场景数据集。 */
            val dataset: SceneDataset,
            val replacedSegments: Int = 0,
        ) : Result
        data class Fallback(val reason: String) : Result
    }

    /**
     * @param roomSegments 在 Room 中编辑过的管段，按 id 替换 assets 中的同 id 段。
     */
    fun load(roomSegments: List<PipelineSegment> = emptyList()): Result {
        val exchangeText = read(PIPELINE_ASSET)
            ?: return Result.Fallback("missing $PIPELINE_ASSET")
        // A parse failure reports only its reason code, prefixed with the asset path.
        val exchange = when (val r = PipelineExchangeV2Parser().parse(exchangeText)) {
            is Outcome.Ok -> r.value
            is Outcome.Failure -> return Result.Fallback("parse $PIPELINE_ASSET: ${r.reason.code}")
        }
        // Elevation is read only after the pipeline has parsed, so a broken pipeline file is
        // reported first.
        val elevationText = read(ELEVATION_ASSET)
            ?: return Result.Fallback("missing $ELEVATION_ASSET")
        val model = when (val r = ElevationModelParser().parse(elevationText)) {
            is Outcome.Ok -> r.value
            is Outcome.Failure -> return Result.Fallback("parse $ELEVATION_ASSET: ${r.reason.code}")
        }

        // assets 先转换为场景数据集，再用 Room 中同 id 段替换。
        val dataset = SceneDataset.from(exchange)
        val baseSegments = dataset.segments
        val merged = mergeEditedGeometry(baseSegments, roomSegments)
        // copy keeps every dataset field except segments.
        val mergedDataset = dataset.copy(segments = merged.segments)

        // runCatching turns any exception from the build into a Fallback carrying its message.
        return runCatching { GeoSceneBuilder.build(mergedDataset, bridge, model) }
            .fold(
                onSuccess = { scene ->
                    if (scene.fallbackFlat) {
                        // A flat scene is still a Fallback, using its own detail when it has one.
                        Result.Fallback(scene.fallbackDetail ?: "no geo data: fallback flat")
                    } else {
                        Result.Loaded(scene, mergedDataset, merged.replaced)
                    }
                },
                onFailure = { Result.Fallback("geo build failed: ${it.message}") },
            )
    }

    /**
     * An exception from the injected reader and blank text are both treated as a missing file.
     */
    private fun read(path: String): String? =
        runCatching { readAssetText(path) }.getOrNull()?.takeIf { it.isNotBlank() }

    companion object {
        const val PIPELINE_ASSET = "exchange/pipeline-3d-fixed.json"
        const val ELEVATION_ASSET = "exchange/elevation.json"
    }
}
