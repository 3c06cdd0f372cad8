/*
 * Keeps one serializable value in a JSON file, loading it on first access and serving later reads
 * from memory. One mutex guards both read and update, so the cached value and the file change
 * together.
 */
package com.galvevan.core.data

import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * 基于单个 JSON 文件的轻量文档存储。
 *
 * - 首次读取时加载文件，之后记忆在内存（memoized），不再重复读盘。
 * - [update] 在 [Mutex] 内 读-改-写，替换文件（先写 `.tmp`，删除旧文件，再 rename）。
 * - 文件不存在、或内容损坏 → 返回调用方给的默认值；损坏的原文件会被另存一份供排查。
 */
class JsonFileStore<T>(
    private val file: File,
    private val serializer: KSerializer<T>,
    private val defaultValue: () -> T,
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = true }
    private val mutex = Mutex()
    private var cache: T? = null

    /** 读取当前内容（懒加载 + 记忆）。 */
    suspend fun read(): T = mutex.withLock { cache ?: load().also { cache = it } }

    /** 加锁读-改-写，返回更新后的内容。 */
    suspend fun update(block: (T) -> T): T = mutex.withLock {
        val current = cache ?: load().also { cache = it }
        val updated = block(current)
        // The file is saved before the cache is replaced, so if writing throws, the cache keeps
        // its previous value.
        save(updated)
        cache = updated
        updated
    }

    private fun load(): T {
        // The caller caches this default just like a value loaded from disk.
        if (!file.exists()) return defaultValue()
        return try {
            json.decodeFromString(serializer, file.readText())
        } catch (e: Throwable) {
            runCatching {
                // Copy failures are ignored so that a broken file still falls back to the default,
                // and the timestamp suffix keeps earlier copies apart.
                file.copyTo(File(file.parentFile, "${file.name}.corrupt-${System.currentTimeMillis()}"), overwrite = true)
            }
            defaultValue()
        }
    }

    private fun save(value: T) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(json.encodeToString(serializer, value))
        // The old file is removed first because renameTo may not replace an existing target.
        if (file.exists() && !file.delete()) {
            throw IllegalStateException("无法删除旧文件：${file.absolutePath}")
        }
        if (!tmp.renameTo(file)) {
            throw IllegalStateException("无法写入文件：${file.absolutePath}")
        }
    }
}
