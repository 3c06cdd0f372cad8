/*
 * Keeps the modeling screen's state for one segment and its draft geometry in a single StateFlow.
 * Each method reads the current snapshot, does its work, then writes the result and a user message
 * back through update. doConnect records a manual SPLICE junction at one end of the draft and logs
 * an ADD_JUNCTION change in one transaction without touching geometry. runValidation checks the
 * edited geometry against the original and marks the draft validated only when no blocking issue
 * is found. saveDraft only sets an in-memory flag, and all three return silently when no draft is
 * loaded.
 */
package com.galvevan.feature.modeling

import androidx.lifecycle.ViewModel
import com.galvevan.core.domain.contract.ChangeLogRepository
import com.galvevan.core.domain.contract.JunctionRepository
import com.galvevan.core.domain.contract.TransactionRunner
import com.galvevan.core.domain.entity.GeometryChangeRecord
import com.galvevan.core.domain.entity.GeometryOperation
import com.galvevan.core.domain.entity.JunctionSource
import com.galvevan.core.domain.entity.JunctionType
import com.galvevan.core.domain.entity.SegmentJunction
import com.galvevan.core.domain.modeling.GeometryChangePayload
import com.galvevan.core.domain.modeling.ModelingValidationConfig
import com.galvevan.core.domain.modeling.ModelingValidator
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Timestamps and ids come only from the injected clock and idFactory, so every junction and change
 * record gets its time and id through them.
 */
class ModelingViewModel(
    private val junctionRepository: JunctionRepository,
    private val changeLogRepository: ChangeLogRepository,
    private val transactionRunner: TransactionRunner,
    private val clock: () -> Long,
    private val idFactory: () -> String,
) : ViewModel() {

    /**
     * This is the only mutable state, and state exposes it read-only.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * 连线：把语义相接（SPLICE）upsert 进 junction 仓库并写变更日志（content 记相接语义）。
     * 成功则更新 uiState.junctions 与变更列表并给出"已连线"提示；失败则给出"连线失败"提示，
     * 两条路径互斥。**不修改任何几何**，仅登记一条相接语义。chainageM 由 [currentEndpoint] 给出：
     * START → 0；其余 → 全长米（mm→m /1000）。
     */
    private suspend fun doConnect(
        currentEndpoint: Endpoint,
        targetSegmentId: String,
        targetEndpoint: Endpoint,
    ) {
        val state = _state.value
        // Without a segment and a draft there is nothing to attach a junction to, so the call ends
        // with no message.
        val segment = state.segment ?: return
        val draft = state.draft ?: return

        // The same timestamp is used for the junction's createdAt/updatedAt and the change
        // record's createdAt, so they match.
        val now = clock()
        // Endpoint → SegmentJunction（chainageM：START=0；其余=全长米）。
        val chainageM = if (currentEndpoint == Endpoint.START) {
            0.0
        } else {
            ModelingLogic.polylineLengthMm(draft.geometry) / 1000.0
        }
        val junction = SegmentJunction(
            id = idFactory(),
            areaId = segment.areaId,
            segmentId = segment.id,
            chainageM = chainageM,
            junctionType = JunctionType.SPLICE, // 语义相接
            targetSegmentId = targetSegmentId,
            voltageMismatch = null,
            source = JunctionSource.MANUAL,    // 手动编辑
            createdAt = now,
            updatedAt = now,
        )

        // junction upsert 与变更日志写入放在同一事务中。
        // 连线只登记语义相接（SPLICE），**不改几何**——changeType=ADD_JUNCTION，只携带当前不变的几何。
        val result = runCatching {
            // Because runCatching wraps the whole transaction, an exception from either the upsert
            // or the insert goes to onFailure.
            transactionRunner.run {
                junctionRepository.upsert(junction)
                changeLogRepository.insert(
                    GeometryChangeRecord(
                        id = idFactory(),
                        areaId = segment.areaId,
                        segmentId = segment.id,
                        changeType = GeometryOperation.ADD_JUNCTION,
                        existingAttrVersion = null,
                        oldGeometry = GeometryChangePayload.builder(null, draft.geometry),
                        oldVoltage = null,
                        createdAt = now,
                        deviceId = "LOCAL",
                        content = "语义相接：SPLICE@${"%.2f".format(Locale.US, chainageM)}m → $targetEndpoint",
                    ),
                )
            }
        }

        // The junction is appended to the in-memory list only after the transaction succeeds, and
        // changes are reloaded through loadChanges instead of being patched by hand.
        result.onSuccess {
            // 成功路径：重新加载变更记录、追加 junction 并给出"已连线"提示（不改几何）。
            val changes = loadChanges(segment.id)
            _state.update {
                it.copy(
                    junctions = it.junctions + junction,
                    changes = changes,
                    message = "已连线（语义相接 SPLICE，不改几何）",
                )
            }
        }.onFailure { e ->
            // 失败路径：给出"连线失败"提示。
            _state.update {
                // If the exception has no message, a generic fallback text is shown instead.
                it.copy(message = "连线失败：${e.message ?: "未知错误"}")
            }
        }
    }

    /** 跑拓扑校验（原始几何 vs 编辑后几何；存在阻断项时 draft 保持不变）。 */
    fun runValidation() {
        val state = _state.value
        val draft = state.draft ?: return
        val issues = ModelingValidator.validate(
            original = draft.original,
            edited = draft.geometry,
            config = ModelingValidationConfig(),
            burialDepthMm = state.segment?.burialDepthMm?.toLong(),
            junctions = state.junctions,
        )
        // Issues are stored whatever the outcome, and blocked only decides whether the draft is
        // marked validated and which message is shown.
        val blocked = ModelingValidator.hasError(issues)
        _state.update { s ->
            s.copy(
                // 通过则标记为已校验；存在阻断项则保持原样。
                draft = if (blocked) draft else draft.markValidated(),
                validationIssues = issues,
                validationPerformed = true,
                message = if (blocked) "校验未通过：存在阻断项" else "校验通过",
            )
        }
    }

    /** 保存草稿：仅在内存态标记已保存并给出提示，不提交。 */
    fun saveDraft() {
        // Without a draft, neither the flag nor the message changes.
        if (_state.value.draft == null) return
        _state.update {
            it.copy(
                draftSaved = true,
                message = "草稿已保存（内存态·未提交，点「提交」才对服务器可见）",
            )
        }
    }

}
