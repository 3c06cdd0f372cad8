/*
 * Backs the inspection records screen: it lists the recorded points with their linked segment or
 * node and their defect and photo counts, adds a defect with measurements and copied photos to the
 * selected point, exports all records through the export use case, builds the PDF report into the
 * report directory, and keeps a one-line RTK status from the session engine. Every result lands in
 * one UiState held in a MutableStateFlow.
 */
package com.galvevan.feature.inspection

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.core.common.Outcome
import com.galvevan.core.device.RtkSessionEngine
import com.galvevan.core.domain.contract.AttachmentRepository
import com.galvevan.core.domain.contract.InspectionRepository
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.entity.AttachmentKind
import com.galvevan.core.domain.entity.AttachmentOwnerType
import com.galvevan.core.domain.entity.DefectRecord
import com.galvevan.core.domain.entity.InspectionPoint
import com.galvevan.core.domain.usecase.AddDefectUseCase
import com.galvevan.core.domain.usecase.BuildInspectionReportUseCase
import com.galvevan.core.domain.usecase.DefectInput
import com.galvevan.core.domain.usecase.ExportInspectionUseCase
import com.galvevan.feature.inspection.report.InspectionReportPdfRenderer
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 巡检记录：点位列表、追加缺陷（含测量值与照片）、全部导出、生成 PDF 报告与 RTK 状态。
 *
 * @param ledgerExportDirectory 应用私有文件根（附件相对路径的根）
 * @param reportDirectory PDF 报告输出目录
 */
class InspectionViewModel(
    private val inspectionRepository: InspectionRepository,
    private val pipelineRepository: PipelineRepository,
    private val attachmentRepository: AttachmentRepository,
    private val addDefectUseCase: AddDefectUseCase,
    internal val exportInspectionUseCase: ExportInspectionUseCase,
    private val buildInspectionReportUseCase: BuildInspectionReportUseCase,
    pdfRenderer: InspectionReportPdfRenderer,
    private val ledgerExportDirectory: File,
    private val reportDirectory: File,
    private val connectRtkSession: RtkSessionEngine?,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {

    /** 列表行：点位及其关联管段 / 节点名、缺陷数与照片数。 */
    data class Row(
        val point: InspectionPoint,
        val segmentName: String?,
        val nodeName: String?,
        val defectCount: Int,
        val attachmentCount: Int,
    )

    data class UiState(
        val loading: Boolean = true,
        val rows: List<Row> = emptyList(),
        /** 当前选中点位及其缺陷（按创建时间升序）。 */
        val selected: Row? = null,
        val selectedDefects: List<DefectRecord> = emptyList(),
        val busy: Boolean = false,
        /** 最近一次导出的 JSON 文件与生成的报告，供分享。 */
        val lastExportFile: File? = null,
        val lastReportFile: File? = null,
        val rtkStatus: String = "RTK：未连接",
        val message: String? = null,
    )

    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    internal val reportRenderer = pdfRenderer

    /** 附件记录存 filesDir 相对路径，报告按此根解析照片。 */
    internal val attachmentRoot: File get() = ledgerExportDirectory

    init {
        refresh()
        connectRtkSession?.let { engine ->
            viewModelScope.launch { startEngine(engine) }
            viewModelScope.launch { collectEngineState(engine, this@InspectionViewModel) }
        }
    }

    /** 重新读取点位列表（按巡检时间倒序）；已选点位同步刷新。 */
    fun refresh() {
        viewModelScope.launch {
            val rows = withContext(ioDispatcher) {
                val defectList = inspectionRepository.allDefects()
                val defects = defectList.groupingBy { it.pointId }.eachCount()
                val pointOfDefect = defectList.associate { it.id to it.pointId }
                val photos = attachmentRepository.all()
                    .filter { it.ownerType != AttachmentOwnerType.TASK }
                    .groupingBy { if (it.ownerType == AttachmentOwnerType.DEFECT) pointOfDefect[it.ownerId] else it.ownerId }.eachCount()
                inspectionRepository.allPoints()
                    .sortedByDescending { it.inspectedAt }
                    .map { point ->
                        Row(
                            point = point,
                            segmentName = point.segmentId?.let { pipelineRepository.segmentById(it)?.name },
                            nodeName = point.nodeId?.let { pipelineRepository.nodeById(it)?.name },
                            defectCount = defects[point.id] ?: 0,
                            attachmentCount = photos[point.id] ?: 0,
                        )
                    }
            }
            _state.update { s -> s.copy(loading = false, rows = rows, selected = s.selected?.let { old -> rows.firstOrNull { it.point.id == old.point.id } }) }
            _state.value.selected?.let { loadDefects(it.point.id) }
        }
    }

    fun select(row: Row) {
        _state.update { it.copy(selected = row, selectedDefects = emptyList()) }
        viewModelScope.launch { loadDefects(row.point.id) }
    }

    fun clearSelection() {
        _state.update { it.copy(selected = null, selectedDefects = emptyList()) }
    }

    private suspend fun loadDefects(pointId: String) {
        val defects = withContext(ioDispatcher) { inspectionRepository.defectsOf(pointId).sortedWith(DefectCreatedAtComparator()) }
        _state.update { if (it.selected?.point?.id == pointId) it.copy(selectedDefects = defects) else it }
    }

    /**
     * 为 [pointId] 追加缺陷；[photos] 逐张复制进附件目录并登记到该缺陷下。
     * 照片复制失败只计数提示，不回滚缺陷。
     */
    fun addDefect(pointId: String, input: DefectInput, photos: List<() -> InputStream?> = emptyList()) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            val message = withContext(ioDispatcher) {
                val added = addDefectUseCase.add(
                    pointId = pointId,
                    category = input.category,
                    severity = input.severity,
                    description = input.description,
                    measuredValueMm = input.measuredValueMm,
                    distanceMm = input.distanceMm,
                )
                when (added) {
                    is Outcome.Failure -> "添加失败：${added.reason.detail ?: added.reason.code}"
                    is Outcome.Ok -> {
                        val defect = added.value
                        val saved = photos.withIndex().count { (i, open) ->
                            val file = attachmentRepository.allocateFile(AttachmentKind.PHOTO, "defect_${defect.id}_${clock()}_$i.jpg")
                            copyPhoto(open, file) &&
                                attachmentRepository.register(AttachmentOwnerType.DEFECT, defect.id, AttachmentKind.PHOTO, file) is Outcome.Ok
                        }
                        if (saved == photos.size) "已添加缺陷（照片 $saved 张）" else "已添加缺陷，照片 ${photos.size - saved} 张保存失败"
                    }
                }
            }
            _state.update { it.copy(busy = false, message = message) }
            refresh()
        }
    }

    /** 全部导出到导出目录；记下导出 JSON 供分享。 */
    fun exportAll() {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, message = "正在导出…") }
        viewModelScope.launch {
            when (val result = withContext(ioDispatcher) { exportAllResult(this@InspectionViewModel) }) {
                is Outcome.Ok -> _state.update {
                    it.copy(
                        busy = false,
                        lastExportFile = File(result.value.outputDir, "inspection-export-v1.json"),
                        message = "导出完成：${result.value.fileCount} 个文件 → ${result.value.outputDir.name}",
                    )
                }
                is Outcome.Failure -> _state.update { it.copy(busy = false, message = "导出失败：${result.reason.detail ?: result.reason.code}") }
            }
        }
    }

    /** 生成最近任务的 PDF 报告到报告目录。 */
    fun buildReport() {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, message = "正在生成报告…") }
        viewModelScope.launch {
            val rendered = withContext(ioDispatcher) {
                when (val built = buildInspectionReportUseCase.build()) {
                    is Outcome.Failure -> built
                    is Outcome.Ok -> renderReport(this@InspectionViewModel, built, File(reportDirectory, "inspection-report-${built.value.header.reportNo}-${clock()}.pdf"))
                }
            }
            when (rendered) {
                is Outcome.Ok -> _state.update { it.copy(busy = false, lastReportFile = rendered.value, message = "报告已生成：${rendered.value.name}") }
                is Outcome.Failure -> _state.update { it.copy(busy = false, message = "报告生成失败：${rendered.reason.detail ?: rendered.reason.code}") }
            }
        }
    }

    fun notifyMessage(message: String) {
        _state.update { it.copy(message = message) }
    }

    fun clearMessage() {
        _state.update { it.copy(message = null) }
    }
}
