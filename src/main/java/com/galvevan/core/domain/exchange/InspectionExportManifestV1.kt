/*
 * Describes the manifest of an inspection export package as a serializable value. Format and
 * version default to the v1 constants, so a newly built manifest carries them, and the file list
 * defaults to empty.
 */
package com.galvevan.core.domain.exchange

import kotlinx.serialization.Serializable

/**
 * 检测数据导出的清单（manifest.json），记录包内每个文件的大小与哈希。
 */
@Serializable
data class InspectionExportManifestV1(
    val format: String = FORMAT,
    val version: Int = VERSION,
    val exportedAt: String,
    val exporterVersion: String,
    val files: List<FileEntry> = emptyList(),
) {
    companion object {
        const val FORMAT = "inspection-export-manifest-v1"
        const val VERSION = 1
        /**
         * The name under which this manifest itself is stored in the package.
         */
        const val FILE_NAME = "manifest.json"
    }

    /**
     * One entry for each packaged file, holding its size in bytes and its SHA-256 text.
     */
    @Serializable
    data class FileEntry(
        /** 包内文件路径 */
        val path: String,
        val sizeBytes: Long,
        val sha256: String,
    )
}
