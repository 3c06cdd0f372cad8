/*
 * Turns a Trajectory into a TrajectoryExportV1 document holding the raw points, the simplified
 * points and a summary, and can write it as pretty-printed JSON into reportsDir. Both document()
 * and export() go through buildDocument. export reads the clock once and uses that single value
 * for the ISO exportedAt string, the file name and the returned result, so all three agree. Errors
 * from building or writing are caught and returned as an IoError Failure instead of being thrown.
 */
package com.galvevan.core.domain.usecase

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.exchange.TrajectoryExportV1
import com.galvevan.core.domain.trajectory.Trajectory
import com.galvevan.core.domain.trajectory.TrajectoryPoint
import com.galvevan.core.domain.trajectory.TrajectorySimplifier
import com.galvevan.core.domain.trajectory.summary
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.Json

/**
 * 轨迹导出：把一条 [Trajectory] 序列化为轨迹交换文档写入 `reportsDir`。
 *
 * 文档同时包含原始点与经 [TrajectorySimplifier] 化简后的点两份。
 *
 * @param reportsDir     导出目录
 * @param appVersion     写入导出文档的应用版本，可空
 * @param now            当前 UTC 时间戳（ms），可注入
 */
class ExportTrajectoryUseCase(
    private val reportsDir: File,
    private val appVersion: String? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // One Json instance per use case. encodeDefaults makes fields that equal their defaults still
    // appear in the file.
    private val json = Json {
        prettyPrint = true
        encodeDefaults = true   // 默认值也写入输出
        ignoreUnknownKeys = true
    }

    /**
     * 仅构建导出文档、不落盘。
     */
    fun document(
        trajectory: Trajectory,
        simplifyToleranceM: Double = 0.15,
    ): TrajectoryExportV1 = buildDocument(trajectory, simplifyToleranceM, now())

    /**
     * 构建一条轨迹的导出文档，不落盘。
     */
    private fun buildDocument(
        trajectory: Trajectory,
        simplifyToleranceM: Double,
        exportedAtMs: Long,
    ): TrajectoryExportV1 {
        // The tolerance is also stored in the document, so a reader can tell which simplification
        // produced simplifiedPoints.
        val simplified = TrajectorySimplifier.simplify(trajectory.points, simplifyToleranceM)
        val summary = trajectory.summary()
        val exportedAt = isoUtc(exportedAtMs)
        return TrajectoryExportV1(
            exportedAt = exportedAt,
            appVersion = appVersion,
            simplifyToleranceM = simplifyToleranceM,
            trajectory = TrajectoryExportV1.TrajectoryDto(
                id = trajectory.id,
                startedAt = trajectory.startedAtMs,
                endedAt = trajectory.endedAtMs,
                origin = trajectory.origin?.let {
                    // A trajectory without an origin exports a null origin rather than an empty
                    // object.
                    TrajectoryExportV1.OriginDto(it.latDeg, it.lonDeg, it.altM)
                },
            ),
            points = trajectory.points.map { it.toDto() },
            simplifiedPoints = simplified.map { it.toDto() },
            summary = TrajectoryExportV1.SummaryDto(
                pointCount = summary.pointCount,
                durationMs = summary.durationMs,
                lengthM = summary.lengthM,
                maxGapM = summary.maxGapM,
                bbox = summary.bbox?.let {
                    // A null bbox in the summary stays null in the DTO.
                    TrajectoryExportV1.BboxDto(it.minEastM, it.minNorthM, it.maxEastM, it.maxNorthM)
                },
            ),
        )
    }

    fun export(
        trajectory: Trajectory,
        simplifyToleranceM: Double = 0.15,
    ): Outcome<TrajectoryExportResult> = runCatching {
        // Read once so the file name and exportedAt cannot differ by a clock tick. For example, a
        // value of 1234 gives the file name trajectory-1234.json.
        val timestamp = now()
        val document = buildDocument(trajectory, simplifyToleranceM, timestamp)

        // An existing directory skips mkdirs. If the path is missing and cannot be created, or is
        // a plain file, export returns a Failure before anything is written.
        if (!reportsDir.isDirectory && !reportsDir.mkdirs()) {
            return Outcome.Failure(FailureReason("IoError", "无法创建导出目录：${reportsDir.absolutePath}"))
        }
        // Two exports with the same now() value get the same name, and the second writeText
        // replaces the first file.
        val fileName = "trajectory-$timestamp.json"
        val target = File(reportsDir, fileName)
        target.writeText(json.encodeToString(TrajectoryExportV1.serializer(), document))

        // The counts come from the document's lists, so they match what was serialised.
        Outcome.Ok(
            TrajectoryExportResult(
                file = target,
                fileName = fileName,
                pointCount = document.points.size,
                simplifiedPointCount = document.simplifiedPoints.size,
                exportedAt = timestamp,
            ),
        )
    }.getOrElse { error ->
        Outcome.Failure(FailureReason("IoError", error.message))
    }

    // quality is written by its enum name, so renaming a constant changes the exported text.
    private fun TrajectoryPoint.toDto(): TrajectoryExportV1.PointDto =
        TrajectoryExportV1.PointDto(
            timestampMs = timestampMs,
            eastM = eastM,
            northM = northM,
            upM = upM,
            latDeg = latDeg,
            lonDeg = lonDeg,
            altM = altM,
            quality = quality.name,
            headingDeg = headingDeg,
        )

    // The pattern drops milliseconds and appends a literal Z.
    private fun isoUtc(timestamp: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            // Forcing UTC keeps the literal Z correct whatever the device time zone is.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(timestamp))
}
