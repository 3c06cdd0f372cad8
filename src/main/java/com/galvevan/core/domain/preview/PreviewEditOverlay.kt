/*
 * Builds the scene items shown while one pipe segment is edited: the matching original tube is
 * dimmed, the draft polyline is added as its own tube, and a sphere handle is placed on every
 * draft point. Plan points in millimetres become scene metres relative to the origin, with north
 * mapped to −Z, and planXMm and planYMm turn scene positions back into plan millimetres. Each
 * draft point takes the height of the nearest original 3D point by horizontal distance. Handle ids
 * embed the point index, so handleItemId, handleIndex and the draft point order must stay in step.
 */
package com.galvevan.core.domain.preview

import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.scene3d.GeoOrigin
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.scene3d.SceneMeta
import com.galvevan.core.domain.scene3d.SceneSpan3
import kotlin.math.roundToLong

/**
 * 编辑期间的 `SceneItem` overlay 构造器。
 *
 * 把正在编辑的 draft 几何渲染为 overlay TUBE，并为每个端点生成拖柄 SPHERE（同一坐标）。
 * `segmentName` 为空白时原样返回 `baseItems`。
 */
object PreviewEditOverlay {

    /** 草稿管线颜色（绿色 #22C55E）。*/
    const val DRAFT_COLOR_ARGB: Int  = 0xFF22C55E.toInt()

    /** 原版半透明灰 —— baseItems 中同名管线的颜色在 overlay build 时被覆盖。*/
    const val ORIGINAL_COLOR_ARGB: Int = 0x809AA3AD.toInt()

    /** 拖柄球体默认颜色（琥珀色 #F59E0B）。*/
    const val HANDLE_COLOR_ARGB: Int = 0xFFF59E0B.toInt()

    /** 当前选中拖柄颜色（青色 #00E5FF）。*/
    const val SELECTED_HANDLE_COLOR_ARGB: Int = 0xFF00E5FF.toInt()

    /**
     * Handle spheres keep this fixed radius whatever the pipe diameter.
     */
    const val HANDLE_RADIUS_M: Double = 1.2

    /**
     * Used only when no diameter is given and the base tube has no finite, positive radius.
     */
    const val DEFAULT_DRAFT_RADIUS_M: Double = 0.18

    const val HANDLE_ID_PREFIX: String = "endpoint:edit:"
    const val DRAFT_ID: String = "edit:draft"

    // --- 拖柄 id helpers -----------------------------------------------------

    fun handleItemId(index: Int): String = "$HANDLE_ID_PREFIX$index"

    /** 截取 itemId 中嵌入的 0-based 点索引；不认识前缀或索引无效时返回 null。*/
    fun handleIndex(itemId: String): Int? {
        if (!itemId.startsWith(HANDLE_ID_PREFIX)) return null
        // Only a non-negative integer after the prefix is accepted; e.g. the suffix 3 gives 3,
        // while −1 or a non-number gives null.
        return itemId.removePrefix(HANDLE_ID_PREFIX).toIntOrNull()?.takeIf { it >= 0 }
    }

    // --- 平面 ↔ 场景（X = east，Z = −north，均相对 origin）-----------------------

    /** plan 毫米 → X=east, Z=−north。*/
    fun planToScene(point: PlanPoint, origin: GeoOrigin?, y: Double): SceneSpan3 {
        val x = point.xMm / 1000.0 - (origin?.eastM ?: 0.0)
        // Plan north maps to scene −Z; e.g. yMm 5000 with northM 2 gives z = −(5 − 2) = −3.
        val z = -(point.yMm / 1000.0 - (origin?.northM ?: 0.0))
        return SceneSpan3(x = x, y = y, z = z)
    }

    /** plan 毫米 → 场景 (X, Z)，与 [planToScene] 相同的换算。 */
    fun planToSceneXZ(point: PlanPoint, origin: GeoOrigin?): Pair<Double, Double> {
        val x = point.xMm / 1000.0 - (origin?.eastM ?: 0.0)
        val z = -(point.yMm / 1000.0 - (origin?.northM ?: 0.0))
        return x to z
    }

    /**
     *  将 baseItems 中同 segmentName 的 TUBE 改为半透明，并在 draft 几何上添加
     *  overlay TUBE 与每点拖柄 SPHERE。原 TUBE 的点用作 Y 来源。
     */
    fun build(
        baseItems: List<SceneItem>,
        segmentName: String,
        draftGeometry: List<PlanPoint>,
        origin: GeoOrigin?,
        selectedIndex: Int?,
        /**
         * 渲染用直径。null 表示沿用 base item 的 [SceneMeta.diameterMm]；
         * 非空时覆盖 overlay 的半径和 meta 直径。
         */
        diameterMm: Int?,
    ): List<SceneItem> {
        if (segmentName.isBlank()) return baseItems

        // Only the first TUBE whose meta carries the name counts as the original; later tubes with
        // the same name keep their colour and supply no heights.
        val base = baseItems.firstOrNull {
            it.kind == SceneKind.TUBE && it.meta?.segmentName == segmentName
        }

        // 同名原管线改为半透明 —— 原 id 不变，只换 colorArgb。
        val original = if (base == null) baseItems else baseItems.map { item ->
            if (item.id == base.id) {
                item.copy(colorArgb = ORIGINAL_COLOR_ARGB)
            } else item
        }

        // With no draft points the dimmed original is still returned, but no draft tube or handles
        // are added.
        if (draftGeometry.isEmpty()) return original

        // Y 来源：原 base 3D 点；缺失时为 0。
        val scenePts = scenePoints(draftGeometry, origin, base?.points)

        // overlay TUBE 半径：直径（毫米）/ 2000。
        val radius = if (diameterMm != null) diameterMm / 2000.0
            else base?.radiusM?.takeIf { it.isFinite() && it > 0 }
                ?: DEFAULT_DRAFT_RADIUS_M

        // overlay meta 沿用 base item 的 meta 并覆盖直径；base 无 meta 但有直径时生成只含直径的 meta。
        val overlayMeta: SceneMeta? = base?.meta?.let { bm ->
            if (diameterMm != null) bm.copy(diameterMm = diameterMm) else bm
        } ?: diameterMm?.let { dm -> SceneMeta(diameterMm = dm) }

        // The draft always uses DRAFT_ID. Its radius is diameter / 2000, e.g. 200 mm gives 0.1 m.
        // An explicit diameter overrides the base radius even when it is zero or negative, while
        // the base radius is used only when it is finite and positive.
        val draftItem = SceneItem(
            id = DRAFT_ID,
            kind = SceneKind.TUBE,
            points = scenePts,
            radiusM = radius,
            colorArgb = DRAFT_COLOR_ARGB,
            meta = overlayMeta,
        )

        // Handles come from the same scene points as the draft tube, so idx equals the draft point
        // index that handleIndex recovers; a selectedIndex outside the range highlights nothing.
        val handles = scenePts.mapIndexed { idx, p ->
            SceneItem(
                id = handleItemId(idx),
                kind = SceneKind.SPHERE,
                points = listOf(p),
                radiusM = HANDLE_RADIUS_M,
                colorArgb = if (selectedIndex != null && idx == selectedIndex)
                    SELECTED_HANDLE_COLOR_ARGB else HANDLE_COLOR_ARGB,
            )
        }

        // The order is base items, then the draft tube, then the handles in point order.
        return original + draftItem + handles
    }

    /**
     * 只重建拖柄 SceneItem（例如选中索引变化时）。
     */
    fun handleItems(
        draftGeometry: List<PlanPoint>,
        origin: GeoOrigin?,
        ySource: List<SceneSpan3>?,
        selectedIndex: Int?,
    ): List<SceneItem> {
        // Uses the same point conversion and colouring as build, so for the same inputs and
        // ySource these handles match the ones build returned.
        val scenePts = scenePoints(draftGeometry, origin, ySource)
        return scenePts.mapIndexed { idx, p ->
            SceneItem(
                id = handleItemId(idx),
                kind = SceneKind.SPHERE,
                points = listOf(p),
                radiusM = HANDLE_RADIUS_M,
                colorArgb = if (selectedIndex != null && idx == selectedIndex)
                    SELECTED_HANDLE_COLOR_ARGB else HANDLE_COLOR_ARGB,
            )
        }
    }

    fun scenePoints(
        draftGeometry: List<PlanPoint>,
        origin: GeoOrigin?,
        ySource: List<SceneSpan3>?,
    ): List<SceneSpan3> {
        // 每个 draft 点的 Y 取 ySource 中水平 (x, z) 距离最近点的 Y。
        return draftGeometry.map { pt ->
            val (xOfDraft, zOfDraft) = planToSceneXZ(pt, origin)
            // Example: a draft point at scene (3, −4), with source points at (0, 0) y 1 and (3,
            // −5) y 5, has squared distances 25 and 1, so it takes y 5.
            planToScene(pt, origin, nearestY(ySource, xOfDraft, zOfDraft))
        }
    }

    /** 场景 X → plan 毫米：planX = scene.x + origin.east。 */
    fun planXMm(sceneX: Double, origin: GeoOrigin?): Long {
        // Inverse of the X step in planToScene, rounded to whole millimetres; e.g. x 1.5 with
        // eastM 10 gives 11500 mm. roundToLong throws on NaN.
        return ((sceneX + (origin?.eastM ?: 0.0)) * 1000.0).roundToLong()
    }

    /** 场景 Z → plan 毫米：planY = origin.north − scene.z。 */
    fun planYMm(sceneZ: Double, origin: GeoOrigin?): Long {
        // Undoes the Z flip; e.g. z −3 with northM 2 gives (2 + 3) × 1000 = 5000 mm, which matches
        // the planToScene example.
        return (((origin?.northM ?: 0.0) - sceneZ) * 1000.0).roundToLong()
    }

    /** 从 3D 点集合中查找 (x,z) 水平距离最近的点对应的 Y；集合为空或 null 时返回 0。*/
    private fun nearestY(source: List<SceneSpan3>?, x: Double, z: Double): Double {
        if (source.isNullOrEmpty()) return 0.0
        var bestY = source.first().y
        var bestD2 = Double.MAX_VALUE
        for (p in source) {
            val dx = p.x - x
            val dz = p.z - z
            val d2 = dx * dx + dz * dz
            // The strict < keeps the first of equally near points; the initial first-element Y
            // survives only if no distance is below Double.MAX_VALUE.
            if (d2 < bestD2) { bestD2 = d2; bestY = p.y }
        }
        return bestY
    }
}
