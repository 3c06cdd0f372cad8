/*
 * Exports recent geometry change records as a pretty-printed JSON document stamped with the
 * exporter version and UTC export time. exportFromRepository reads the clock once, fetches up to
 * limit records, builds the document through document(), ensures the reports directory exists,
 * then writes the file. Any thrown exception becomes an IoError failure.
 */
package com.galvevan.core.domain.usecase

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.contract.ChangeLogRepository
import com.galvevan.core.domain.entity.GeometryChangeRecord
import com.galvevan.core.domain.exchange.ModelingChangesV1
import com.galvevan.core.domain.exchange.toRecordDto

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.serialization.json.Json

/**
 * 域层：把本机操作日志序列化为 `modeling-changes.v1`。
 *
 * 纯 JVM：通过 [ChangeLogRepository] port 拉取记录、`kotlinx.serialization` 编码；
 * 写文件仅经 `java.io.File`（无 Android API）。产物载 `exporterVersion`/`exportedAt`。
 */
class ExportModelingChangesUseCase(
    private val changeLogRepository: ChangeLogRepository,
    private val reportsDir: File,
    private val exporterVersion: String,
    private val limit: Int = DEFAULT_RECORD_LIMIT,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // encodeDefaults makes fields left at their default values appear in the output too.
    private val json = Json { prettyPrint = true; encodeDefaults = true; ignoreUnknownKeys = true }

    /** records -> document（按 appliedAt、id 倒序；无文件/仓储 I/O）。 */
    fun document(records: List<GeometryChangeRecord>, exportedAtMs: Long = now()): ModelingChangesV1 =
        ModelingChangesV1(
            exportedAt = isoUtc(exportedAtMs),
            exporterVersion = exporterVersion,
            records = records
                .sortedWith(compareByDescending<GeometryChangeRecord> { it.appliedAt }.thenByDescending { it.id })
                .map { it.toRecordDto() },
        )

    /** 从仓储取最近 [limit] 条 -> 导出到 [reportsDir]。 */
    suspend fun exportFromRepository(): Outcome<ModelingChangesExportResult> = runCatching {
        // One clock reading feeds exportedAt, the file name and the result, so they always agree;
        // 1700000000000 yields modeling-changes-1700000000000.json.
        val now0 = now()
        val records = changeLogRepository.recent(limit)
        val document = document(records, now0)
        // An existing directory skips mkdirs; this early return exits the function directly,
        // bypassing the fold below.
        if (!reportsDir.isDirectory && !reportsDir.mkdirs()) {
            return Outcome.Failure(FailureReason("IoError", "无法创建导出目录：${reportsDir.absolutePath}"))
        }
        val fileName = "modeling-changes-$now0.json"
        val file = File(reportsDir, fileName)
        // A file with the same name is overwritten.
        file.writeText(json.encodeToString(ModelingChangesV1.serializer(), document))
        ModelingChangesExportResult(file, fileName, document.records.size, now0)
    }.fold({ Outcome.Ok(it) }) { Outcome.Failure(FailureReason("IoError", it.message)) }

    // A fresh formatter per call sidesteps SimpleDateFormat's lack of thread safety; milliseconds
    // are dropped from the output.
    private fun isoUtc(timestamp: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(timestamp))

    companion object {
        const val DEFAULT_RECORD_LIMIT = 100_000
    }

}
