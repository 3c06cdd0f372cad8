/*
 * Keeps anchor records as one pretty-printed JSON list in the app's files directory, with at most
 * one record per id. Both public calls hold the same mutex, so a save's read, filter and write
 * steps never overlap another load or save.
 */
package com.galvevan.core.ar.impl

import android.content.Context
import com.galvevan.core.ar.api.AnchorRecord
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class AnchorRecordPersistence(context: Context) {

    private val file = File(context.filesDir, "ar/anchor_records.json")
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
    }
    private val mutex = Mutex()

    /**
     * Returns an empty list when the file is missing or cannot be decoded.
     */
    suspend fun loadAll(): List<AnchorRecord> = mutex.withLock {
        read()
    }

    suspend fun save(record: AnchorRecord) = mutex.withLock {
        // Drops any record with the same id and appends the new one at the end, so saving id 5
        // into [5, 7] stores [7, 5].
        val existing = readStrict().filterNot { it.id == record.id }
        write(existing + record)
    }

    private fun read(): List<AnchorRecord> {
        if (!file.exists()) return emptyList()
        // A read or decode failure yields an empty list here.
        return runCatching {
            readStrict()
        }.getOrElse { emptyList() }
    }

    // A failed read throws, so save never overwrites records it could not read; text that does
    // not decode yields an empty list, so the next save rewrites the file holding only the new
    // record.
    private fun readStrict(): List<AnchorRecord> {
        if (!file.exists()) return emptyList()
        val text = file.readText()
        return runCatching {
            json.decodeFromString(ListSerializer(AnchorRecord.serializer()), text)
        }.getOrElse { emptyList() }
    }

    // Writes to a temporary file first, then replaces the existing file with it.
    private fun write(records: List<AnchorRecord>) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(json.encodeToString(ListSerializer(AnchorRecord.serializer()), records))
        if (file.exists() && !file.delete()) {
            error("无法删除旧文件：${file.absolutePath}")
        }
        if (!tmp.renameTo(file)) {
            error("无法写入文件：${file.absolutePath}")
        }
    }
}
