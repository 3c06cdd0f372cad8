/*
 * Writes every inspection task, point, defect and attachment into a new UTC-timestamped directory
 * under exportRoot. Attachment files are copied first. Then the JSON payload is written. Last
 * comes a manifest that lists the payload and each copied attachment with its size and SHA-256.
 * The clock is read once, so the directory name and both timestamps agree. Attachments whose
 * source file is missing are skipped and counted; they do not fail the export.
 */
package com.galvevan.core.domain.usecase

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.common.hash.Sha256
import com.galvevan.core.domain.contract.AttachmentRepository
import com.galvevan.core.domain.contract.InspectionRepository
import com.galvevan.core.domain.exchange.InspectionExportManifestV1
import com.galvevan.core.domain.exchange.InspectionExportV1

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json

/**
 * The now clock is injectable; by default it reads the system time in epoch milliseconds.
 */
class ExportInspectionUseCase(
    private val inspectionRepository: InspectionRepository,
    private val attachmentRepository: AttachmentRepository,
    private val exportRoot: File,
    private val exporterVersion: String,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // encodeDefaults makes fields that still hold their default value appear in the output;
    // prettyPrint produces indented JSON.
    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    // Cancellation is rethrown. Any other throwable from the repositories, copying, hashing or
    // writing becomes an IoError failure carrying its message, which may be null. Files already
    // written before the throw stay on disk.
    suspend fun export(): Outcome<ExportSummary> = try {
        exportInternal()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (throwable: Throwable) {
        Outcome.Failure(FailureReason("IoError", throwable.message))
    }

    private suspend fun exportInternal(): Outcome<ExportSummary> {
        val exportedAt = now()
        val outputDirectory = File(exportRoot, timestampDirName(exportedAt))
        // mkdirs returns false when the directory already exists, so the isDirectory check still
        // accepts it. Two exports within the same second therefore share one directory.
        if (!outputDirectory.mkdirs() && !outputDirectory.isDirectory) {
            return Outcome.Failure(
                FailureReason("IoError", "无法创建导出目录：${outputDirectory.absolutePath}"),
            )
        }

        // Each list is sorted by its timestamp, so the output order does not depend on repository
        // order.
        val tasks = inspectionRepository.allTasks().sortedBy { it.createdAt }
        val points = inspectionRepository.allPoints().sortedBy { it.inspectedAt }
        val defects = inspectionRepository.allDefects().sortedBy { it.createdAt }
        val attachments = attachmentRepository.all().sortedBy { it.createdAt }
        // groupBy keeps the inspectedAt order, so each task's pointIds come out in inspection
        // order.
        val pointsByTask = points.groupBy { it.taskId }
        var missingAttachmentFiles = 0
        val exportedAttachmentFiles = mutableListOf<File>()
        val exportedAttachmentDtos = mutableListOf<InspectionExportV1.AttachmentDto>()

        attachments.forEach { attachment ->
            val sourceFile = attachmentRepository.resolve(attachment)
            // A skipped attachment gets no DTO and no manifest entry, so the payload only refers
            // to files that were actually copied.
            if (!sourceFile.isFile) {
                missingAttachmentFiles++
                return@forEach
            }
            // The attachment's own filePath is used as the path relative to the output directory,
            // so the DTO path and the manifest path match.
            val targetFile = File(outputDirectory, attachment.filePath)
            targetFile.parentFile?.mkdirs()
            // overwrite = true lets a reused same-second directory be written over without an
            // exception.
            sourceFile.copyTo(targetFile, overwrite = true)
            exportedAttachmentFiles += targetFile
            exportedAttachmentDtos += InspectionExportV1.AttachmentDto(
                id = attachment.id,
                ownerType = attachment.ownerType.name,
                ownerId = attachment.ownerId,
                kind = attachment.kind.name,
                fileName = attachment.filePath,
                sha256 = attachment.sha256,
                sizeBytes = attachment.sizeBytes,
                createdAt = attachment.createdAt,
            )
        }

        val payload = InspectionExportV1(
            exportedAt = isoUtc(exportedAt),
            exporterVersion = exporterVersion,
            tasks = tasks.map { task ->
                InspectionExportV1.TaskDto(
                    id = task.id,
                    name = task.name,
                    status = task.status.name,
                    points = pointsByTask[task.id].orEmpty().map { it.id },
                    areaId = task.areaId,
                    assignee = task.assignee,
                    plannedAt = task.plannedAt,
                    createdAt = task.createdAt,
                    updatedAt = task.updatedAt,
                )
            },
            points = points.map { point ->
                InspectionExportV1.PointDto(
                    id = point.id,
                    taskId = point.taskId,
                    segmentId = point.segmentId,
                    nodeId = point.nodeId,
                    poseJson = point.poseJson,
                    planXmm = point.planXmm,
                    planYmm = point.planYmm,
                    note = point.note,
                    inspector = point.inspector,
                    inspectedAt = point.inspectedAt,
                    anchorRecordId = point.anchorRecordId,
                )
            },
            defects = defects.map { defect ->
                InspectionExportV1.DefectDto(
                    id = defect.id,
                    pointId = defect.pointId,
                    category = defect.category.name,
                    severity = defect.severity.name,
                    description = defect.description,
                    measuredValueMm = defect.measuredValueMm,
                    distanceMm = defect.distanceMm,
                    createdAt = defect.createdAt,
                )
            },
            attachments = exportedAttachmentDtos,
        )

        val exportFile = File(outputDirectory, "inspection-export-v1.json")
        exportFile.writeText(json.encodeToString(InspectionExportV1.serializer(), payload))

        // The manifest covers the payload and the copied attachments, but not manifest.json
        // itself.
        val manifestFiles = listOf(exportFile) + exportedAttachmentFiles
        // Entries are sorted by forward-slash relative path. Sizes and hashes are read after every
        // file is written, so they reflect the final bytes.
        val fileEntries = manifestFiles.map { file ->
            file.relativePathUnder(outputDirectory) to file
        }.sortedBy { it.first }.map { (relativePath, file) ->
            InspectionExportManifestV1.FileEntry(
                path = relativePath,
                sizeBytes = file.length(),
                sha256 = Sha256.ofFile(file),
            )
        }

        val manifest = InspectionExportManifestV1(
            exportedAt = isoUtc(exportedAt),
            exporterVersion = exporterVersion,
            files = fileEntries,
        )
        File(outputDirectory, "manifest.json").writeText(
            json.encodeToString(InspectionExportManifestV1.serializer(), manifest),
        )

        return Outcome.Ok(
            ExportSummary(
                outputDir = outputDirectory,
                exportedAt = exportedAt,
                // the manifest itself is not among its own entries
                fileCount = fileEntries.size + 1,
                attachmentCount = exportedAttachmentDtos.size,
                missingAttachmentCount = missingAttachmentFiles,
            ),
        )
    }

    // The name has second resolution, in the form year-month-day, an underscore, then hours,
    // minutes and seconds, all in UTC.
    private fun timestampDirName(timestamp: Long): String =
        formatter("yyyyMMdd_HHmmss").format(Date(timestamp))

    // The literal 'Z' suffix is correct only because formatter fixes the time zone to UTC.
    private fun isoUtc(timestamp: Long): String =
        formatter("yyyy-MM-dd'T'HH:mm:ss'Z'").format(Date(timestamp))

    // A new formatter is built on every call, so no formatter state is shared. Locale.US keeps the
    // digits ASCII.
    private fun formatter(pattern: String): SimpleDateFormat =
        SimpleDateFormat(pattern, Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

    // The platform separator is replaced with '/', so manifest paths look the same on every OS.
    private fun File.relativePathUnder(root: File): String =
        relativeTo(root).path.replace(File.separatorChar, '/')
}
