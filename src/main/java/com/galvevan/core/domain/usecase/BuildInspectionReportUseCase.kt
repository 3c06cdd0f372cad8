/*
 * Assembles a report model for one inspection task. The target is either the explicitly named task
 * or, if none is named, the latest-created task. The task's points drive everything: defects and
 * attachments are kept only if they hang off those points, their defects or the task itself. They
 * are then grouped by owner id so that each point section pulls its own defect rows and photo
 * paths. After the sections are built, the summary counts are computed and the header is completed
 * with the area name and the inspector. Every repository call runs inside one try, so any failure
 * comes back as an Outcome instead of being thrown.
 */
package com.galvevan.core.domain.usecase

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.common.math.Pose
import com.galvevan.core.domain.contract.AreaRepository
import com.galvevan.core.domain.contract.AttachmentRepository
import com.galvevan.core.domain.contract.InspectionRepository
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.entity.Attachment
import com.galvevan.core.domain.entity.AttachmentKind
import com.galvevan.core.domain.entity.AttachmentOwnerType
import com.galvevan.core.domain.entity.DefectRecord
import com.galvevan.core.domain.entity.InspectionPoint
import com.galvevan.core.domain.entity.Severity
import com.galvevan.core.domain.geo.DefaultGeoBridge
import com.galvevan.core.domain.geo.GeoBridge
import com.galvevan.core.domain.report.InspectionReportModel
import com.galvevan.core.domain.report.ReportDefectRow
import com.galvevan.core.domain.report.ReportHeader
import com.galvevan.core.domain.report.ReportPointSection
import com.galvevan.core.domain.report.ReportSummary

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.serialization.json.Json

/**
 * 巡检报告模型构建用例：把一次巡检的点、缺陷、附件、管段/节点名与分区名，按
 * "点 → 其下缺陷 + 点照片"组装为 [InspectionReportModel]。
 *
 * ● 定位口径：有平面坐标 `(planXmm, planYmm)` 时经 [GeoBridge] 附带经纬度；否则尝试解码
 *   AR 位姿快照 `poseJson`（[Pose]）；两者皆不可用时如实说明。
 * ● [ReportSummary] 总览：巡检点数 / 缺陷总数 / 高·中·低 各数 / 本任务解析到的附件数。
 * ● 报告时间取自注入的 [now]（毫秒）。
 * ● [build] 返回 [Outcome]：指定任务 id 未命中时为 [TASK_NOT_FOUND]；其余异常统一映射为
 *   `IoError` Failure，不向调用方抛出。
 */
class BuildInspectionReportUseCase(
    private val inspectionRepository: InspectionRepository,
    private val pipelineRepository: PipelineRepository,
    private val areaRepository: AreaRepository,
    private val attachmentRepository: AttachmentRepository,
    private val geoBridge: GeoBridge = DefaultGeoBridge(),
    private val now: () -> Long = System::currentTimeMillis,
) {

    /**
     * Unknown keys are ignored, so pose snapshots that carry extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** 按 [taskId] 组装 [InspectionReportModel]；未指定时取最新创建的任务；未命中 → 可识别 Failure。 */
    suspend fun build(
        taskId: String? = null,
        reportNo: String = defaultReportNo(now()),
        title: String = DEFAULT_TITLE,
        inspector: String? = null,
    ): Outcome<InspectionReportModel> = try {
        // The default reportNo is evaluated from now() at call time, separately from the createdAt
        // that buildInternal reads.
        buildInternal(taskId, reportNo, title, inspector)
    } catch (e: Throwable) {
        // Any throwable from the repositories or the mapping becomes an IoError failure, and its
        // message, which may be null, is passed as detail.
        Outcome.Failure(
            FailureReason(
                code = "IoError",
                detail = e.message,
            ),
        )
    }

    private suspend fun buildInternal(
        taskId: String?,
        reportNo: String,
        title: String,
        inspector: String?,
    ): Outcome<InspectionReportModel> {
        // Read once so that header.createdAt is a single fixed instant for the whole report.
        val createdAt = now()
        val tasks = inspectionRepository.allTasks()
        val task = if (taskId != null) {
            // A named task that is absent ends the build with TASK_NOT_FOUND and never falls back
            // to the latest task.
            tasks.firstOrNull { it.id == taskId }
                ?: return Outcome.Failure(
                    FailureReason(TASK_NOT_FOUND, "任务不存在：$taskId"),
                )
        } else {
            // Picks the newest task by createdAt, breaking ties by the larger id; an empty task
            // list yields null.
            tasks.maxWithOrNull(compareBy({ it.createdAt }, { it.id }))
        }

        // The header is built before the null check so that an empty report still carries title,
        // number and time; areaName is filled in only later, once a task exists.
        val header = ReportHeader(
            title = title,
            reportNo = reportNo,
            generatedAt = createdAt,
            inspector = inspector,
            areaName = null,
            taskName = task?.name,
        )

        // Reached only when no taskId was given and no tasks exist; the inspector is then left as
        // passed, with no assignee fallback.
        if (task == null) {
            return Outcome.Ok(InspectionReportModel(header, emptyList(), EMPTY_SUMMARY))
        }

        // ── 该任务的点（按巡检时间、id 排序）──
        val points = inspectionRepository.pointsOf(task.id)
            .sortedWith(compareBy({ it.inspectedAt }, { it.id }))
        // Set of the task's point ids, used for the membership tests on defects and attachments.
        val pointIds = points.mapTo(HashSet()) { it.id }

        // ── 该任务的缺陷，按所属点分组 ──
        val allDefects = inspectionRepository.allDefects()
            .filter { it.pointId in pointIds }
        // groupBy keeps each point's defects in repository order; they are sorted again per
        // section.
        val defectsByPoint = allDefects.groupBy { it.pointId }

        // ── 该任务解析到的全部附件；POINT / DEFECT 的照片按 ownerId 分组 ──
        val allAttachments = attachmentRepository.all()
        val defectIds = allDefects.mapTo(HashSet()) { it.id }
        // Keeps attachments whose owner belongs to this task: its points, its defects or the task
        // itself.
        val resolved = allAttachments.filter { att ->
            when (att.ownerType) {
                AttachmentOwnerType.POINT -> att.ownerId in pointIds
                AttachmentOwnerType.DEFECT -> att.ownerId in defectIds
                AttachmentOwnerType.TASK -> att.ownerId == task.id
            }
        }
        // Only PHOTO attachments appear in sections; other kinds and TASK-owned ones are still
        // counted in the summary.
        val pointPhotosByPoint = resolved
            .filter { it.ownerType == AttachmentOwnerType.POINT && it.kind == AttachmentKind.PHOTO }
            .groupBy { it.ownerId }
        val defectPhotosByDefect = resolved
            .filter { it.ownerType == AttachmentOwnerType.DEFECT && it.kind == AttachmentKind.PHOTO }
            .groupBy { it.ownerId }

        // ── 逐点组装小节 ──
        val pointSections = points.mapIndexed { index, point ->
            val locationText = locationText(point)
            // A missing segmentId, or an id the repository cannot resolve, leaves the name null.
            val segmentName = point.segmentId?.let { pipelineRepository.segmentById(it)?.name }
            val nodeName = point.nodeId?.let { pipelineRepository.nodeById(it)?.name }
            // A blank note becomes null, the same as an absent one.
            val notePreview = point.note?.takeIf { it.isNotBlank() }

            // Enum order is descending, so a constant declared later in Severity sorts before an
            // earlier one; equal severities fall back to older createdAt first, then id.
            val defectRows = defectsByPoint[point.id].orEmpty()
                // Severity 序降序，同档按 createdAt、id 升序
                .sortedWith(compareByDescending<DefectRecord> { it.severity }
                    .thenBy { it.createdAt }.thenBy { it.id })
                .map { d ->
                    ReportDefectRow(
                        category = d.category,
                        severity = d.severity,
                        description = d.description?.takeIf { it.isNotBlank() },
                        measuredValueMm = d.measuredValueMm,
                        distanceMm = d.distanceMm,
                        photoRelativePaths = pathsOf(defectPhotosByDefect[d.id].orEmpty()),
                    )
                }

            val photoPaths = pathsOf(pointPhotosByPoint[point.id].orEmpty())

            // Sections are numbered from 1 in inspection-time order, so the first inspected point
            // is index 1.
            ReportPointSection(
                seq = index + 1,
                inspectedAt = point.inspectedAt,
                locationText = locationText,
                nearestSegmentName = segmentName,
                nearestNodeName = nodeName,
                note = notePreview,
                defects = defectRows,
                photoRelativePaths = photoPaths,
            )
        }

        // ── 总览：缺陷按 Severity 计数；附件数 = 本任务解析到的全部附件 ──
        val highCount = allDefects.count { it.severity == Severity.HIGH }
        // All three counts scan allDefects, which covers only defects on this task's points.
        val mediumCount = allDefects.count { it.severity == Severity.MEDIUM }
        val lowCount = allDefects.count { it.severity == Severity.LOW }
        // attachmentCount is resolved.size, so it includes non-photo kinds and task-level attachments.
        val summary = ReportSummary(
            pointCount = pointSections.size,
            defectCount = allDefects.size,
            highCount = highCount,
            mediumCount = mediumCount,
            lowCount = lowCount,
            attachmentCount = resolved.size,
        )

        // A missing area id or a failed lookup leaves areaName null.
        val areaName = areaRepository.get(task.areaId)?.name
        // 巡检人为空或空白时回落到任务负责人
        val renderedInspector = inspector?.takeIf { it.isNotBlank() } ?: task.assignee
        // copy keeps title, number and createdAt from the first header and replaces only these two
        // fields.
        val header2 = header.copy(inspector = renderedInspector, areaName = areaName)
        return Outcome.Ok(InspectionReportModel(header2, pointSections, summary))
    }

    /**
     * 单点定位口径：
     * 1. 平面坐标 → 「平面坐标 (x, y) mm」，可转换时附带经纬度。
     * 2. 否则 AR 位姿 → 「AR 位姿 (x, y, z) m」；poseJson 无法解码或含非有限值时落到第 3 分支。
     * 3. 两者皆无 →「无平面坐标（AR 位姿不可用）」。
     */
    private fun locationText(point: InspectionPoint): String {
        // Both planar coordinates must be present; if only one is, the code falls through to the
        // AR pose branch.
        val x = point.planXmm
        val y = point.planYmm
        if (x != null && y != null) {
            // When the bridge returns null, the text shows the planar millimetres without latitude
            // and longitude.
            val wgs = geoBridge.planToWgs84(x, y, 0L)
            return if (wgs != null) {
                "平面坐标 (${x}, ${y}) mm；经纬 ${formatDeg(wgs.latDeg)}, ${formatDeg(wgs.lonDeg)}"
            } else {
                "平面坐标 (${x}, ${y}) mm"
            }
        }
        // 无平面坐标 → 试解码 AR 位姿快照
        val pose = runCatching { json.decodeFromString(Pose.serializer(), point.poseJson) }.getOrNull()
        // A decode failure is swallowed by runCatching, leaving pose null.
        val p = pose?.position
        // NaN or infinite components reject the pose, so the text never prints a non-numeric
        // value.
        if (p != null && p.x.isFinite() && p.y.isFinite() && p.z.isFinite()) {
            return "无平面坐标；AR 位姿 (${formatM(p.x)}, ${formatM(p.y)}, ${formatM(p.z)}) m"
        }
        return "无平面坐标（AR 位姿不可用）"
    }

    /** 附件文件路径，按 createdAt、id 升序。 */
    private fun pathsOf(attachments: List<Attachment>): List<String> =
        attachments
            .sortedWith(compareBy({ it.createdAt }, { it.id }))
            .map { it.filePath }

    /**
     * Locale.US forces a dot decimal separator; six decimals, so 31.2 prints as 31.200000.
     */
    private fun formatDeg(v: Double): String = "%.6f".format(Locale.US, v)
    /**
     * Two decimals, so 1.005f prints near 1.00 or 1.01, depending on the float's binary value.
     */
    private fun formatM(v: Float): String = "%.2f".format(Locale.US, v)

    /** `JC-yyyyMMdd-001`（UTC 日期）。 */
    private fun defaultReportNo(timestamp: Long): String {
        // UTC makes the date part independent of the device zone; for example, timestamp 0 gives
        // JC-19700101-001. The suffix is always 001.
        val fmt = SimpleDateFormat("yyyyMMdd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return "JC-${fmt.format(Date(timestamp))}-001"
    }

    companion object {
        const val DEFAULT_TITLE = "地下管线巡检报告"
        /**
         * codeName of the failure returned when an explicit taskId matches no task.
         */
        const val TASK_NOT_FOUND: String = "TaskNotFound"

        /**
         * Shared all-zero summary for the report built when no task exists.
         */
        private val EMPTY_SUMMARY: ReportSummary = ReportSummary(
            pointCount = 0,
            defectCount = 0,
            highCount = 0,
            mediumCount = 0,
            lowCount = 0,
            attachmentCount = 0,
        )
    }
}
