/*
 * Pure state transitions for the 3D segment editor: entering and leaving edit mode, deciding what
 * a tap or drag on a control-point index does, and guarding save against a second start; callers
 * keep the returned immutable state.
 */
package com.galvevan.core.domain.preview

/**
 * 3D 编辑器交互的纯逻辑：无 Compose / Android 依赖。
 *
 * 本类只处理「控制点索引」与布尔意图，不涉及世界坐标换算。
 */
object EditModeLogic {
    /** 进入编辑态 */
    fun enter(segmentItemId: String, segmentName: String) =
        EditModeState(true, segmentItemId, segmentName, null, false, false)

    fun exit(@Suppress("UNUSED_PARAMETER") state: EditModeState) = EditModeState()

    /**
     * 点击语义（仅编辑模式；非编辑模式一律忽略）：
     * - 命中手柄 → 选中该端点
     * - 未命中手柄 + 加点模式开 → 沿线插入
     * - 其余 → 忽略（不创建、不移动）
     */
    fun resolveTap(state: EditModeState, handleIndex: Int?): EditTapAction = when {
        // Edit permission is checked first, and a handle hit outranks add mode, so tapping a
        // handle while add is armed selects it instead of inserting; negative indexes count as
        // misses.
        !state.editable -> EditTapAction.IGNORE
        handleIndex != null && handleIndex >= 0 -> EditTapAction.SELECT_HANDLE
        state.addArmed -> EditTapAction.INSERT_POINT
        else -> EditTapAction.IGNORE
    }

    /** 尝试进入保存中；未激活或已在保存中返回 null（防重复提交） */
    fun beginSave(state: EditModeState): EditModeState? =
        if (!state.active || state.saving) null else state.copy(saving = true)

    /** 保存结束，清除保存中标记 */
    fun endSave(state: EditModeState) = state.copy(saving = false)

    /** 是否允许对 [handleIndex] 发起拖动 —— 非编辑模式恒 false */
    fun canStartDrag(state: EditModeState, handleIndex: Int?): Boolean =
        state.editable && handleIndex != null && handleIndex >= 0

    /** 手柄命中阈值（像素） */
    const val HANDLE_HIT_TOLERANCE_PX = 16.0
}
