/*
 * Holds one segment's editable polyline as an immutable snapshot. Every edit builds a new
 * ModelingDraft through withGeometry, which pushes the current geometry onto the undo stack and
 * empties the redo stack. Undo and redo instead move whole point lists between the two stacks
 * through withState. Edit methods check indices or spacing first and return an Outcome.Failure
 * from ModelingFailures instead of throwing, and an edit that changes nothing returns the same
 * instance with no history entry. Every path keeps at least MIN_POINTS points. Any geometry
 * change, undo or redo puts the state back to EDITING, while the RTK fields carry over unchanged.
 */
package com.galvevan.core.domain.modeling

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.geo.PlanPoint

/**
 * 建模草稿 —— 不可变快照。
 *
 * 所有编辑返回完整新快照；撤销/重做历史保存在草稿内（[undoStack]/[redoStack]），
 * 上层直接持有快照即可。撤销深度 [HISTORY_LIMIT]，超限**静默丢最旧**（不报错）。
 */
class ModelingDraft private constructor(
    /** 关联的领域段 id。 */
    val segmentId: String,
    /** 创建草稿时的原始几何，不随编辑变化。 */
    val original: List<PlanPoint>,
    /** 当前几何（毫米）；可编辑态，撤销/重做目标；点有序，含首尾端点。 */
    val geometry: List<PlanPoint>,
    val state: DraftState,
    /** RTK 质量分层（由 [recordRtkQuality] 记录）。 */
    val rtkTier: String?,
    val hdop: Double?,
    val satellites: Int?,
    val calibrationRef: String?,
    private val undoStack: List<List<PlanPoint>>,
    private val redoStack: List<List<PlanPoint>>,
) {
    val canUndo get() = undoStack.isNotEmpty()
    val canRedo get() = redoStack.isNotEmpty()
    val pointCount get() = geometry.size
    /**
     * Recomputed from the points on every read, not cached; for example, (0,0)→(3000,4000) gives
     * 5000.0.
     */
    val lengthMm get() = ModelingGeometry.lengthMm(geometry)
    /**
     * This never throws, because of() rejects fewer than two points and no edit or history step
     * can leave fewer, so first() and last() always have an element.
     */
    fun startPoint(): PlanPoint = geometry.first()
    fun endPoint(): PlanPoint = geometry.last()

    /**
     * 重置端点：替换首/尾点坐标。两者皆空或结果与当前几何相同时原样返回；
     * 否则作为一次几何编辑（入撤销栈、状态回到 [DraftState.EDITING]）。
     */
    fun resetEndpoints(
        start: PlanPoint? = null,
        end: PlanPoint? = null,
    ): Outcome<ModelingDraft> {
        if (start == null && end == null) return Outcome.Ok(this)
        val next = geometry.toMutableList()
        if (start != null) next[0] = start
        // A draft always has at least two points, so index 0 and lastIndex differ and supplying
        // both points never overwrites the same slot.
        if (end != null) next[geometry.lastIndex] = end
        // The value comparison catches a reset to the same coordinates, which keeps an unchanged
        // snapshot out of the undo stack.
        if (next == geometry) return Outcome.Ok(this)
        return Outcome.Ok(withGeometry(next))
    }

    /** 延长端点（不逆序）。[pointMm] 与该端相邻点距 < 0.05m → `DegenerateSegment`。 */
    fun extendEndpoint(endpoint: EndpointRef, pointMm: PlanPoint): Outcome<ModelingDraft> {
        val adjacent = when (endpoint) {
            EndpointRef.START -> geometry.first()
            EndpointRef.END -> geometry.last()
        }
        // The threshold is 0.05 × 1000 = 50 mm of planar distance, with altitude ignored. For
        // example, adjacent (0,0) and new (30,40) are exactly 50 mm apart and are accepted, while
        // (30,39) is about 49.2 mm and is rejected.
        if (ModelingGeometry.distanceMm(adjacent, pointMm) < MIN_ENDPOINT_EXTEND_M * ModelingGeometry.MM_PER_M) {
            return ModelingFailures.fail(
                "DegenerateSegment",
                "新端点与相邻点过近（间距 < 0.05 m）",
            )
        }
        // START prepends, so the new point becomes index 0 and the old first point becomes its
        // neighbour; the existing order is otherwise kept.
        val next = when (endpoint) {
            EndpointRef.START -> listOf(pointMm) + geometry
            EndpointRef.END -> geometry + pointMm
        }
        return Outcome.Ok(withGeometry(next))
    }

    /**
     * 插入点（插入下标 **1..n-1**，即首点之后、末点之前）。
     * 下标越界 → `IndexOutOfRange`。
     */
    fun insertVertex(index: Int, pointMm: PlanPoint): Outcome<ModelingDraft> {
        // The upper bound of size-1 lets add() place the point just before the last one, so the
        // end points never move; with two points only index 1 is accepted.
        if (index < 1 || index > geometry.size - 1) {
            return ModelingFailures.fail(
                ModelingFailures.INDEX_OUT_OF_RANGE,
                "插入下标 $index 越界：允许 1..${geometry.size - 1}（首尾点仅经端点操作修改）",
            )
        }
        val next = geometry.toMutableList().apply { add(index, pointMm) }
        return Outcome.Ok(withGeometry(next))
    }

    /**
     * 删控制点：**下限 2 点**（始末保留）。点数已达下限时删 → `TooFewPoints`。
     * 下标越界 → `IndexOutOfRange`。
     */
    fun removeVertex(index: Int): Outcome<ModelingDraft> {
        // This is checked before the index, so on a two-point draft every index reports
        // TooFewPoints rather than IndexOutOfRange.
        if (geometry.size <= MIN_POINTS) {
            return ModelingFailures.fail(
                ModelingFailures.TOO_FEW_POINTS,
                "点数已达下限 $MIN_POINTS，不能再删",
            )
        }
        // Only interior indices are allowed; with three points that is just index 1.
        if (index !in 1..geometry.size - 2) {
            return ModelingFailures.fail(
                ModelingFailures.INDEX_OUT_OF_RANGE,
                "删除下标 $index 越界：允许 1..${geometry.size - 2}（首尾点仅经端点操作修改）",
            )
        }
        val next = geometry.toMutableList().apply { removeAt(index) }
        return Outcome.Ok(withGeometry(next))
    }

    /**
     * 移动中间点（下标 1..n-2）。首尾点须使用 [resetEndpoints]。
     */
    fun moveVertex(index: Int, pointMm: PlanPoint): Outcome<ModelingDraft> {
        // On a two-point draft the range 1..0 is empty, so every index fails here.
        if (index !in 1..geometry.size - 2) {
            return ModelingFailures.fail(
                ModelingFailures.INDEX_OUT_OF_RANGE,
                "移动下标 $index 越界：允许 1..${geometry.size - 2}（首尾点仅经端点操作修改）",
            )
        }
        // A move to the same coordinates returns this and adds no history.
        if (geometry[index] == pointMm) return Outcome.Ok(this)
        val next = geometry.toMutableList().apply { this[index] = pointMm }
        return Outcome.Ok(withGeometry(next))
    }

    /** 整段替换（≥2 点）；与当前几何相同时原样返回。 */
    fun setGeometry(points: List<PlanPoint>): Outcome<ModelingDraft> {
        if (points.size < MIN_POINTS) {
            return ModelingFailures.fail(
                ModelingFailures.TOO_FEW_POINTS,
                "整段替换至少需 $MIN_POINTS 个点，实际 ${points.size}",
            )
        }
        // The caller's list is copied, so later changes to it cannot alter the snapshot.
        val next = points.toList()
        if (next == geometry) return Outcome.Ok(this)
        return Outcome.Ok(withGeometry(next))
    }

    /** 撤销（1 步）：`NothingToUndo` 守护用 [canUndo] / 拿 Failure。 */
    fun undo(): Outcome<ModelingDraft> {
        if (undoStack.isEmpty()) {
            return ModelingFailures.fail(ModelingFailures.NOTHING_TO_UNDO, "无可撤销操作")
        }
        // The most recent snapshot is last in the list, and the current geometry goes onto redo so
        // that redo() can return to it.
        val previous = undoStack.last()
        val nextUndo = undoStack.dropLast(1)
        val nextRedo = pushCapped(redoStack, geometry)
        // The state goes back to EDITING even if the draft was VALIDATED or SAVED.
        return Outcome.Ok(withState(previous, nextUndo, nextRedo, DraftState.EDITING))
    }

    /** 重做（1 步）：`NothingToRedo`。 */
    fun redo(): Outcome<ModelingDraft> {
        if (redoStack.isEmpty()) {
            return ModelingFailures.fail(ModelingFailures.NOTHING_TO_REDO, "无可重做操作")
        }
        val next = redoStack.last()
        val nextRedo = redoStack.dropLast(1)
        // The geometry being replaced is pushed back onto undo with the same cap as any other
        // push, so undo and redo can alternate without losing steps within HISTORY_LIMIT.
        val nextUndo = pushCapped(undoStack, geometry)
        return Outcome.Ok(withState(next, nextUndo, nextRedo, DraftState.EDITING))
    }

    /** 标记为已校验；几何与撤销历史不变。 */
    fun markValidated(): ModelingDraft = withState(geometry, undoStack, redoStack, DraftState.VALIDATED)
    /** 标记为已保存；几何与撤销历史不变。 */
    fun markSaved(): ModelingDraft = withState(geometry, undoStack, redoStack, DraftState.SAVED)

    /** 放弃草稿：清空撤销/重做历史，返回 [DraftState.DISCARDED] 终态快照。 */
    fun discard(): ModelingDraft = withState(geometry, emptyList(), emptyList(), DraftState.DISCARDED)

    /** 记录 RTK 质量指标；几何、状态与撤销历史不变。 */
    fun recordRtkQuality(
        rtkTier: String?, hdop: Double?, satellites: Int?, calibrationRef: String?,
    ): ModelingDraft = ModelingDraft(
        segmentId, original, geometry, state, rtkTier, hdop, satellites, calibrationRef, undoStack, redoStack,
    )

    // —— 快照辅助（每编辑返回新实例）——
    private fun withGeometry(newGeometry: List<PlanPoint>): ModelingDraft = ModelingDraft(
        segmentId, original, newGeometry.toList(), DraftState.EDITING, rtkTier, hdop, satellites, calibrationRef,
        pushCapped(undoStack, geometry),  // 旧状态入撤销；旧时间顺序的 redo 在新编辑后清空。
        emptyList(),
    )

    /**
     * Unlike withGeometry, this takes the stacks as given and does not clear redo, which undo,
     * redo and the mark methods rely on.
     */
    private fun withState(
        newGeometry: List<PlanPoint>, newUndo: List<List<PlanPoint>>, newRedo: List<List<PlanPoint>>,
        newState: DraftState,
    ): ModelingDraft = ModelingDraft(
        segmentId, original, newGeometry, newState, rtkTier, hdop, satellites, calibrationRef, newUndo, newRedo,
    )

    /** 栈上限 [HISTORY_LIMIT]；超限静默丢最旧。 */
    private fun pushCapped(stack: List<List<PlanPoint>>, snapshot: List<PlanPoint>): List<List<PlanPoint>> {
        val pushed = stack + listOf(snapshot)
        // For example, 20 entries plus one gives 21, so subList keeps entries 1..20 and drops the
        // oldest snapshot; toList detaches the result from the temporary list.
        return if (pushed.size > HISTORY_LIMIT) pushed.subList(pushed.size - HISTORY_LIMIT, pushed.size).toList() else pushed
    }

    /**
     * Reports only stack sizes and point count, not coordinates.
     */
    override fun toString(): String =
        "ModelingDraft(segment=$segmentId, state=$state, points=$pointCount, undo=${undoStack.size}, redo=${redoStack.size})"

    companion object {
        /** 最小点数下限。 */
        const val MIN_POINTS = 2
        /** 延长端点最小间距（米）—— < 0.05m → DegenerateSegment。 */
        const val MIN_ENDPOINT_EXTEND_M = 0.05
        /** 撤销栈深度上限。 */
        const val HISTORY_LIMIT = 20

        /** 由初始几何创建草稿。点数 < 2 → TooFewPoints。 */
        fun of(segmentId: String, original: List<PlanPoint>): Outcome<ModelingDraft> {
            if (original.size < MIN_POINTS) {
                return ModelingFailures.fail(
                    ModelingFailures.TOO_FEW_POINTS,
                    "初始几何至少需 $MIN_POINTS 个点，实际 ${original.size}",
                )
            }
            // 初始快照不入撤销栈（撤销历史为空、不可撤销）；geometry 与 original 起始相同。
            val start = original.toList()
            // original and geometry start as the same copied list; edits replace geometry with new
            // lists, so original keeps the starting points.
            return Outcome.Ok(
                ModelingDraft(
                    segmentId, start, start, DraftState.EDITING, null, null, null, null,
                    undoStack = emptyList(),
                    redoStack = emptyList(),
                ),
            )
        }
    }
}
