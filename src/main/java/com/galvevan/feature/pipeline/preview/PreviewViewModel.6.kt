/*
 * Holds the pipeline preview screen state in one `StateFlow` and rebuilds the drawable scene items
 * whenever a filter, colouring mode, depth range, vertical scale or trench-spread setting changes.
 * Each action runs inside `_state.update` and derives the new item list from the state it is
 * given. `computeItems` filters by medium, kind and depth, then recolours. It next applies the
 * optional spread and finally the vertical exaggeration. Render settings and pipe render mode go
 * through `displayPreferences`, so they survive a new view model.
 */
package com.galvevan.feature.pipeline.preview

import androidx.lifecycle.ViewModel
import com.galvevan.core.domain.entity.LedgerDevice
import com.galvevan.core.domain.preview.normalizeDepthRange
import com.galvevan.core.domain.render.LinePalette
import com.galvevan.core.domain.routemenu.RouteMenu
import com.galvevan.core.domain.routemenu.RouteMenuBuilder
import com.galvevan.core.domain.routemenu.RouteSectionSpec
import com.galvevan.core.domain.scene3d.Scene3D
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.scene3d.VerticalScale
import com.galvevan.core.domain.scene3d.filter
import com.galvevan.core.domain.preview.filterByDepthRange
import com.galvevan.core.domain.preview.exaggerateElevation
import com.galvevan.core.gl.PipeRenderMode
import com.galvevan.core.gl.PreviewRenderConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PreviewViewModel(
    private val displayPreferences: PreviewDisplayPreferences,
) : ViewModel() {

    /**
     * The first state reads render config and pipe render mode from preferences, and starts with
     * trench spread on.
     */
    private val _state = MutableStateFlow(
        UiState(
            renderConfig = displayPreferences.load(),
            pipeRenderMode = displayPreferences.loadPipeRenderMode(),
            trenchSpread = true,
        ),
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Maps a ledger id to its circuit name. `lineKeyOfSegment` uses it to turn a segment name into
     * a line key.
     */
    private var circuitByLedger: Map<String, String> = emptyMap()
    /**
     * Maps a line key to an ARGB colour for line colouring. `computeItems` passes it to
     * `itemColor`.
     */
    private var lineColorByKey: Map<String, Int> = emptyMap()

    fun toggleMedium(medium: String) = _state.update { s ->
        val mediums = s.visibleMediums.toMutableSet()
        // `add` returns false when the medium is already present, so the call toggles it. With
        // {"gas"}, toggling "gas" gives {} and toggling "water" gives {"gas", "water"}.
        if (!mediums.add(medium)) mediums.remove(medium)
        // With no scene loaded, the display list becomes empty rather than keeping stale items.
        val items = s.scene?.let { sc ->
            computeItems(sc, s.visibleKinds, mediums, s.renderConfig.verticalScale,
                s.depthRangeM, s.colorByLine, s.colorByVoltage)
        } ?: emptyList()
        // 可见管段变化后清空选中
        s.copy(visibleMediums = mediums, displayItems = items, selectedItemId = null, selectedItem = null)
    }

    fun setDepthRange(minM: Double, maxM: Double) = _state.update { s ->
        val range = normalizeDepthRange(minM, maxM)
        val items = s.scene?.let { sc ->
            computeItems(sc, s.visibleKinds, s.visibleMediums, s.renderConfig.verticalScale,
                range, s.colorByLine, s.colorByVoltage)
        } ?: emptyList()
        s.copy(depthRangeM = range, displayItems = items, selectedItemId = null, selectedItem = null)
    }

    fun consumeMessage() = _state.update { it.copy(message = null) }

    fun focusRouteSection(sectionId: String) {
        focus(sectionId)
    }

    /** 跟随链显示开关。 */
    fun setChainDisplay(enabled: Boolean) =
        _state.update { it.copy(chainDisplayEnabled = enabled) }

    fun setPipeRenderMode(mode: PipeRenderMode) {
        // An unchanged mode returns early, so preferences are not written again.
        if (_state.value.pipeRenderMode == mode) return
        displayPreferences.savePipeRenderMode(mode)
        _state.update { s ->
            s.copy(
                pipeRenderMode = mode,
            )
        }
    }

    fun refreshPipeRenderMode() {
        // Re-reads the stored mode. State is only emitted when it differs from the mode on screen.
        val mode = displayPreferences.loadPipeRenderMode()
        if (mode != _state.value.pipeRenderMode) {
            _state.update { it.copy(pipeRenderMode = mode) }
        }
    }

    fun toggleColorByLine() = _state.update { s ->
        val next = !s.colorByLine
        // 线路着色与电压着色互斥：开启线路即关闭电压
        val items = s.scene?.let { sc ->
            computeItems(sc, s.visibleKinds, s.visibleMediums, s.renderConfig.verticalScale,
                s.depthRangeM, colorByLine = next, colorByVoltage = false)
        } ?: emptyList()
        // Voltage colouring is always cleared here. Line on with voltage on gives line on and
        // voltage off. Turning line off leaves both off.
        s.copy(colorByLine = next, colorByVoltage = false, displayItems = items,
            selectedItemId = null, selectedItem = null)
    }

    fun toggleColorByVoltage() = _state.update { s ->
        val next = !s.colorByVoltage
        // 开启电压着色时关闭线路着色
        val items = s.scene?.let { sc ->
            computeItems(sc, s.visibleKinds, s.visibleMediums, s.renderConfig.verticalScale,
                s.depthRangeM, colorByLine = if (next) false else s.colorByLine, colorByVoltage = next)
        } ?: emptyList()
        // Turning voltage off keeps the current line setting. Turning it on forces line colouring
        // off.
        s.copy(colorByVoltage = next, colorByLine = if (next) false else s.colorByLine, displayItems = items,
            selectedItemId = null, selectedItem = null)
    }

    fun toggleGround() = updateConfig { it.copy(groundVisible = !it.groundVisible) }

    fun toggleGroundBasemap() = updateConfig {
        it.copy(groundBasemapVisible = !it.groundBasemapVisible)
    }

    fun toggleProjection() = updateConfig { it.copy(projectionVisible = !it.projectionVisible) }

    fun toggleDepthBands() = updateConfig { it.copy(depthBandsVisible = !it.depthBandsVisible) }

    /**
     * Opacity is clamped to 0.3..1.0: 0.1 becomes 0.3 and 1.5 becomes 1.0.
     */
    fun setOpacity(value: Float) =
        updateConfig { it.copy(groundOpacity = value.coerceIn(0.3f, 1.0f)) }

    fun setVerticalScale(scale: Double) {
        val normalized = VerticalScale.normalize(scale)
        _state.update { s ->
            val renderConfig = s.renderConfig.copy(verticalScale = normalized)
            // The normalised scale is saved along with the rest of the render config.
            displayPreferences.save(renderConfig)
            // Items are recomputed because `computeItems` applies the elevation exaggeration
            // itself.
            val items = s.scene?.let { sc ->
                computeItems(sc, s.visibleKinds, s.visibleMediums, normalized, s.depthRangeM,
                    s.colorByLine, s.colorByVoltage)
            } ?: emptyList()
            s.copy(renderConfig = renderConfig, displayItems = items, selectedItemId = null, selectedItem = null)
        }
    }

    /**
     * Only the render config changes here. Display items and selection stay as they are, because
     * these flags do not affect `computeItems`.
     */
    private fun updateConfig(transform: (PreviewRenderConfig) -> PreviewRenderConfig) {
        _state.update { s ->
            val next = transform(s.renderConfig)
            // `update` can run its lambda more than once under concurrent writes, so the save
            // repeats with whichever config is finally kept.
            displayPreferences.save(next)
            s.copy(renderConfig = next)
        }
    }

    /**
     * When called inside an `update` lambda, the `spread` default reads the state from before that
     * update. `setTrenchSpread` therefore passes its new value explicitly.
     */
    private fun computeItems(
        scene: Scene3D,
        kinds: Set<SceneKind>,
        mediums: Set<String>,
        verticalScale: Double,
        depthRange: ClosedRange<Double>,
        colorByLine: Boolean,
        colorByVoltage: Boolean = false,
        spread: Boolean = _state.value.trenchSpread,
    ): List<SceneItem> {
        val raw = scene.filter(mediums = mediums)
            .filter { it.kind in kinds }
            .filterByDepthRange(depthRange)
            .map { item ->
                val depth = item.meta?.depthM ?: 0.0
                val seg = item.meta?.segmentName
                val lineKey = seg?.let { lineKeyOfSegment(it) }
                // `meterId` gets the item's original circuit, before the line key replaces it
                // below.
                val argb = itemColor(
                    colorByLine = colorByLine,
                    colorByVoltage = colorByVoltage,
                    kind = item.kind,
                    lineKey = lineKey,
                    lineColorByKey = lineColorByKey,
                    defaultArgb = item.colorArgb,
                    depthM = depth,
                    meterId = item.meta?.circuit,
                    deviceType = item.meta?.medium,
                )
                // `meta.circuit` is overwritten with the resolved line key. It becomes null when
                // the segment has no ledger id or no non-blank circuit.
                item.copy(
                    colorArgb = argb,
                    meta = item.meta?.copy(circuit = lineKey),
                )
            }
        // The spread is applied before exaggeration, so the elevation scaling works on the spread
        // positions.
        val shaped = if (spread) applyTrenchSpread(raw) else raw
        return exaggerateElevation(shaped, verticalScale)
    }

    private fun applyTrenchSpread(items: List<SceneItem>): List<SceneItem> =
        expandTrenchDemo(items)

    fun setTrenchSpread(enabled: Boolean) =
        _state.update { s ->
            val items = s.scene?.let { sc ->
                computeItems(sc, s.visibleKinds, s.visibleMediums, s.renderConfig.verticalScale,
                    s.depthRangeM, s.colorByLine, s.colorByVoltage, spread = enabled)
            } ?: emptyList()
            // Unlike the other recomputing actions, this one keeps the current selection.
            s.copy(trenchSpread = enabled, displayItems = items)
        }

    private fun lineKeyOfSegment(segmentName: String): String? {
        val id = RouteMenuBuilder
            .ledgerIdFromSegmentName(segmentName) ?: return null
        // A blank or whitespace-only circuit name counts as no line. " " gives null, while " L1 "
        // gives "L1".
        return circuitByLedger[id]?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun buildLineColors(circuitByLedger: Map<String, String>): Map<String, Int> =
        LinePalette.colorMap(circuitByLedger.values)

    private fun buildMenu(scene: Scene3D, devices: List<LedgerDevice>): RouteMenu {
        val circuitByLedger = RouteMenuBuilder.circuitByLedgerId(devices)
        val tubes = scene.items.filter { it.kind == SceneKind.TUBE }
        // Tubes without a segment name get no menu entry. A segment with no parseable ledger id
        // still gets one, with a null circuit.
        val specs = tubes.mapNotNull { item ->
            val segmentName = item.meta?.segmentName ?: return@mapNotNull null
            val id = RouteMenuBuilder.ledgerIdFromSegmentName(segmentName)
            RouteSectionSpec(
                item.id,
                segmentName,
                item.meta?.area,
                id?.let { circuitByLedger[it] },
            )
        }
        // A header is set only when the tubes share exactly one non-blank area. `singleOrNull`
        // gives null both for no areas and for several areas.
        val areaHeader = tubes.mapNotNull { it.meta?.area?.trim()?.takeIf(String::isNotEmpty) }
            .distinct()
            .singleOrNull()
        // The notice appears only when at least one section has a null or blank circuit. It says
        // such sections are grouped under an unassigned-line entry.
        val circuitNotice = specs
            .any { it.circuit.isNullOrBlank() }
            .takeIf { it }
            ?.let { "部分管段无台账线路字段，已归入「未归属线路」（不造数据）" }
        return RouteMenuBuilder.build(areaHeader, specs, circuitNotice)
    }

}
