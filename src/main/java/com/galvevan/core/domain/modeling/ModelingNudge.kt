/*
 * Shifts one point of a draft polyline by a signed millimetre offset along east, north or
 * altitude, and builds the matching coordinate and feedback text. applyToDraft checks the index
 * and builds the shifted point with nudge. It then sends the point to resetEndpoints for the first
 * or last point and to moveVertex for interior points, and those draft operations enforce
 * legality. nudge and component share one axis-to-field mapping.
 */
package com.galvevan.core.domain.modeling

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.geo.PlanPoint
import kotlin.math.abs

/**
 * 草稿微调的只读工具。
 *
 * 微调的合法性由草稿级操作 [ModelingDraft.moveVertex] / [ModelingDraft.resetEndpoints] 保证，
 * 本对象只做三件事：
 *
 * 1. **渲染**：把某个 [PlanPoint] 沿选定轴平移 deltaMm，得到一个新点。
 * 2. **读取**：读取当前点的某个轴的值。
 * 3. **校验 + 文案**：判定下标合法、给出人可读的坐标文本与方向反馈。
 *
 * 单位全部用毫米（[Long]），与 [PlanPoint] 一致。
 */
object ModelingNudge {

    /** 每米的毫米数。 */
    const val MM_PER_M = 1_000.0

    /** 步进选项：人显米数 ↔ mm。0.1m=100mm，1m=1000mm。 */
    val STEPS: List<NudgeStep> = listOf(
        NudgeStep(label = "0.1 m", deltaMm = 100L),
        NudgeStep(label = "1 m", deltaMm = 1_000L),
    )

    /** 滚轮步进大小（毫米）。 */
    const val WHEEL_STEP_MM = 10L

    /**
     * 对 [point] 沿 [axis] 平移 [deltaMm]（毫米，可负），返回新点。
     * 不改其它两轴；不做合法性校验（调用方另走 [applyToDraft]）。
     */
    fun nudge(point: PlanPoint, axis: NudgeAxis, deltaMm: Long): PlanPoint = when (axis) {
        // EAST maps to xMm, NORTH to yMm and UP to altMm, and component reads the same fields, so
        // the two must change together. Example: (4200, 12940, -1820) nudged EAST by -100 gives
        // xMm 4100.
        NudgeAxis.EAST -> point.copy(xMm = point.xMm + deltaMm)
        NudgeAxis.NORTH -> point.copy(yMm = point.yMm + deltaMm)
        NudgeAxis.UP -> point.copy(altMm = point.altMm + deltaMm)
    }

    /** 读 [point] 沿 [axis] 的值（毫米，可负）。 */
    fun component(point: PlanPoint, axis: NudgeAxis): Long = when (axis) {
        NudgeAxis.EAST -> point.xMm
        NudgeAxis.NORTH -> point.yMm
        NudgeAxis.UP -> point.altMm
    }

    /**
     * 把"第 [index] 点沿 [axis] 平移 [deltaMm]"应用到草稿，返回更新后的草稿
     * （下标越界返回失败）。
     *
     * 按下标语义分发：
     * - `0`                    → `resetEndpoints(start = newPt)`
     * - `pointCount - 1`       → `resetEndpoints(end = newPt)`
     * - `1 .. pointCount - 2`  → `moveVertex(index, newPt)`
     */
    fun applyToDraft(
        draft: ModelingDraft,
        index: Int,
        axis: NudgeAxis,
        deltaMm: Long,
    ): Outcome<ModelingDraft> {
        val size = draft.pointCount
        // This check runs before any geometry access: with pointCount 5 only indices 0..4 pass,
        // and an empty draft rejects every index.
        if (index !in 0 until size) {
            return ModelingFailures.fail(
                "IndexOutOfRange",
                "微调下标 $index 越界：允许 0..${size - 1}",
            )
        }
        // A zero delta returns the same draft without calling any draft operation.
        if (deltaMm == 0L) return Outcome.Ok(draft)
        val newPoint = nudge(draft.geometry[index], axis, deltaMm)
        return when {
            // Index 0 is tested first, so a one-point draft updates its start endpoint. With 4
            // points, index 3 resets the end, and index 1 or 2 goes to moveVertex.
            index == 0 -> draft.resetEndpoints(start = newPoint)
            index == size - 1 -> draft.resetEndpoints(end = newPoint)
            else -> draft.moveVertex(index, newPoint)
        }
    }

    /**
     * 判定 [index] 是否落在 `0..pointCount-1` 内（含两端）。
     * `null` 时返回 false。
     */
    fun canNudge(index: Int?, pointCount: Int): Boolean = index != null && index in 0 until pointCount

    /** 判定是否是一个端点。 */
    fun isEndpoint(index: Int, pointCount: Int): Boolean = index == 0 || index == pointCount - 1

    /** 把 [PlanPoint] 渲染成 `E 4200 · N 12940 · Z -1820（mm）` 文本。 */
    fun coordinateText(point: PlanPoint): String =
        "E ${point.xMm} · N ${point.yMm} · Z ${point.altMm}（mm）"

    /** 方向反馈文本：`东 +1000 mm`。deltaMm 可负，显示为 `−100 mm`。 */
    fun deltaText(axis: NudgeAxis, deltaMm: Long): String {
        // Zero gets "+", and negatives use the Unicode minus sign rather than a hyphen: EAST with
        // -100 gives "东 −100 mm".
        val sign = if (deltaMm >= 0) "+" else "−"
        return "${axis.label} $sign${abs(deltaMm)} mm"
    }

    /** 直接输入表单的方向提示文案。 */
    fun entryHint(axis: NudgeAxis): String = when (axis) {
        NudgeAxis.EAST -> "输入正值向东偏移，输入负值向西偏移"
        NudgeAxis.NORTH -> "输入正值向北偏移，输入负值向南偏移"
        NudgeAxis.UP -> "输入正值向上偏移，输入负值向下偏移"
    }
}
