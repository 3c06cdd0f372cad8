/*
 * Keeps alignment records as one JSON list in a JsonFileStore under the app's files directory, the
 * same store file the Room migration reads as legacy data. Reads filter by area, newest first; save
 * replaces a record with the same id.
 */
package com.galvevan.core.data

import android.content.Context
import com.galvevan.core.domain.contract.AlignmentRepository
import com.galvevan.core.domain.entity.AlignmentRecord
import java.io.File
import kotlinx.serialization.builtins.ListSerializer

/**
 * 本地 JSON 文件的 [AlignmentRepository] 实现（`filesDir/store/alignment_records.json`）。
 */
class FileAlignmentRepository(context: Context) : AlignmentRepository {

    private val store = JsonFileStore(
        File(context.filesDir, "store/alignment_records.json"),
        ListSerializer(AlignmentRecord.serializer()),
    ) { emptyList() }

    override suspend fun latestFor(areaId: String): AlignmentRecord? = listFor(areaId).firstOrNull()

    /** sortedByDescending is stable, so records with equal createdAt keep their stored order. */
    override suspend fun listFor(areaId: String): List<AlignmentRecord> =
        store.read().filter { it.areaId == areaId }.sortedByDescending { it.createdAt }

    override suspend fun save(record: AlignmentRecord) {
        store.update { list -> list.filterNot { it.id == record.id } + record }
    }
}
