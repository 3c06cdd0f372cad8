/*
 * Adapts a ModelingViewModel into the preview's point-based correction session and merges the
 * ViewModel state with this session's own flags into one snapshot. start() clears any leftover
 * draft, marks the session active and then looks up the segment by name in a coroutine. Edit calls
 * go straight to the ViewModel and are ignored while a save is in flight. save() submits, then
 * watches the ViewModel state for a terminal result or a timeout. stop() clears the local flags
 * and sends the ViewModel back to the segment chooser.
 */
package com.galvevan.feature.modeling

import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.modeling.DraftState
import com.galvevan.core.domain.preview.PreviewEditSession
import com.galvevan.core.domain.preview.PreviewEditSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * [PreviewEditSession] 的实现：包一个 [ModelingViewModel]，对预览界面暴露按 PlanPoint 操作的
 * 原位纠偏通道。
 *
 * 该 ViewModel 仍是单一真相；本会话只把其状态与自身状态投影为 [PreviewEditSnapshot]
 * 给预览控件栏消费。
 *
 * [start] 在打开纠偏时调用（先复位已有会话，再按 segmentName 选中管段），[stop] 在关闭时
 * 复位会话并让 ViewModel 回到管段选择。
 */
class ModelingPreviewEditSession(
    private val modeling: ModelingViewModel,
    private val scope: CoroutineScope,
) : PreviewEditSession {

    /**
     * Geometry and the dirty flag are exposed only while this is true, so a stopped session always
     * shows empty geometry.
     */
    private val active = MutableStateFlow(false)
    /**
     * While this is non-blank it replaces the ViewModel's segmentName. The typed name shows at
     * once, before the coroutine in start() has found the segment.
     */
    private val requestedName = MutableStateFlow("")
    /**
     * Blocks drags, inserts, undo and redo. After a successful save it stays true until stop() or
     * start() clears it.
     */
    private val saving = MutableStateFlow(false)

    /** 本会话自身的消息（保存超时 / 管段寻址失败）；active 时 ModelingViewModel 的 state.message 优先。 */
    private val localMessage = MutableStateFlow<String?>(null)

    /** The segment lookup started by the latest start(). */
    private var lookupJob: Job? = null

    /**
     * Eager sharing keeps snapshot.value current even when nothing collects it. Until the first
     * combine runs, readers get a default PreviewEditSnapshot().
     */
    override val snapshot: StateFlow<PreviewEditSnapshot> = combine(
        modeling.state,
        active,
        requestedName,
        saving,
        localMessage,
    ) { state: ModelingViewModel.UiState, active: Boolean, requestedName: String, saving: Boolean, localMessage: String? ->
        val draft = state.draft
        // For example, requestedName "A1" with state.segmentName "B2" shows "A1", while a blank
        // requestedName falls back to "B2".
        val displayName = requestedName.ifBlank { state.segmentName }
        PreviewEditSnapshot(
            active = active,
            segmentName = displayName,
            geometry = if (active) draft?.geometry ?: emptyList() else emptyList(),
            diameterMm = state.segment?.diameterMm,
            burialDepthMm = state.segment?.burialDepthMm?.toLong(),
            selectedIndex = state.selectedIndex,
            canUndo = draft?.canUndo == true,
            canRedo = draft?.canRedo == true,
            addArmed = state.addVertexArmed,
            saving = saving,
            saved = active && draft?.state == DraftState.SAVED,
            message = if (active) state.message ?: localMessage else localMessage,
        )
    }.stateIn(
        scope,
        SharingStarted.Eagerly,
        PreviewEditSnapshot(),
    )

    override fun start(segmentName: String) {
        // A blank name is ignored and leaves any current session untouched.
        val name = segmentName.trim()
        if (name.isEmpty()) return
        // 已有会话或草稿先统一丢弃，避免把上一次的草稿叠加进来
        if (active.value || modeling.state.value.draft != null) resetModeling()
        saving.value = false
        localMessage.value = null
        requestedName.value = name
        active.value = true
        lookupJob?.cancel()
        lookupJob = scope.launch {
            // 等待管段列表加载完成（loading=false）后再按名称寻址
            val current = modeling.state.first { !it.loading }
            // A null id makes the lookup go by name alone. A NotFound or Ambiguous result only
            // sets a local message, and the session stays active with no segment selected.
            when (val resolved = ModelingLogic.resolveSegment(current.segments, null, name)) {
                is ModelingLogic.SegmentResolution.Found ->
                    modeling.selectSegment(resolved.option.id)
                is ModelingLogic.SegmentResolution.NotFound ->
                    localMessage.value = "未找到管段「${resolved.query}」，无法原位纠偏"
                is ModelingLogic.SegmentResolution.Ambiguous ->
                    localMessage.value = "存在 ${resolved.count} 个同名管段「${resolved.name}」，请从纠偏页选择"
            }
        }
    }

    override fun stop() {
        lookupJob?.cancel()
        active.value = false
        saving.value = false
        requestedName.value = ""
        localMessage.value = null
        // Returning to the chooser only happens when a draft or segment exists, so stopping an
        // idle session does not disturb the ViewModel.
        if (modeling.state.value.draft != null || modeling.state.value.segmentId != null) {
            modeling.returnToSegmentChooser()
        }
        modeling.consumeMessage()
    }

    override fun selectHandle(index: Int?) {
        if (index == null) modeling.clearHandleSelection() else modeling.selectHandle(index)
    }

    override fun setAddArmed(armed: Boolean) {
        // Toggles only when the state differs from the request, so repeated calls with the same
        // value are harmless.
        if (modeling.state.value.addVertexArmed != armed) modeling.toggleAddVertex()
    }

    override fun dragHandleToPlan(index: Int, point: PlanPoint) {
        if (saving.value) return
        val draft = modeling.state.value.draft ?: return
        val current = draft.geometry?.getOrNull(index) ?: return
        // 只移动平面位置，保留原顶点高程
        modeling.dragHandleToPlan(index, point.copy(altMm = current.altMm))
    }

    override fun insertPointAtPlan(point: PlanPoint) {
        if (saving.value) return
        modeling.insertVertexAtPlan(point)
    }

    override fun undo() {
        if (saving.value) return
        modeling.undo()
    }

    override fun redo() {
        if (saving.value) return
        modeling.redo()
    }

    override fun save() {
        if (saving.value || !active.value) return
        val draft = modeling.state.value.draft ?: return
        // A draft that is already SAVED is not submitted again.
        if (draft.state == DraftState.SAVED) return
        localMessage.value = null
        saving.value = true
        // Clearing the old message before submit stops a leftover "提交失败…" style message from
        // satisfying the wait below straight away.
        modeling.consumeMessage()
        modeling.submit()
        // 等待首次终态：draft.state == SAVED（成功）或以错误前缀开头的消息（阻断/未变化/失败）
        scope.launch {
            // Resolves to the first matching state, or to null if none arrives within
            // SAVE_TIMEOUT_MS.
            val terminal = withTimeoutOrNull(SAVE_TIMEOUT_MS) {
                modeling.state.first { current ->
                    current.draft?.state == DraftState.SAVED || isSubmitTerminal(current.message)
                }
            }
            if (terminal == null) {
                localMessage.value = "保存超时，请重试"
                saving.value = false
            } else if (terminal.draft?.state != DraftState.SAVED) {
                saving.value = false
            }
            // 成功时 saving 保持为 true，直到 stop() 或下一次 start()
        }
    }

    override fun consumeMessage() {
        localMessage.value = null
        modeling.consumeMessage()
    }

    private fun resetModeling() {
        // 回到管段选择并清掉残留消息
        modeling.returnToSegmentChooser()
        modeling.consumeMessage()
    }

    /**
     * The match is by prefix only, so any message that starts with one of these three texts counts
     * as a submit result.
     */
    private fun isSubmitTerminal(message: String?): Boolean =
        message != null && (
            message.startsWith("存在阻断项") ||
            message.startsWith("几何未变化") ||
            message.startsWith("提交失败")
            )

    private companion object {
        // 15 000 ms, which is fifteen seconds of waiting for a submit result.
        const val SAVE_TIMEOUT_MS = 15_000L
    }
}
