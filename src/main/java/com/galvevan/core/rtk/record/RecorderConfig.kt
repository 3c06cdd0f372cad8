/*
 * Holds the settings for the raw and CSV outputs, with defaults of 8 MiB per file, 20 files and
 * the prefix constant. validate checks the prefix, then the file size, then the count, and returns
 * the first problem as an InvalidConfig reason, or null when all pass.
 */
package com.galvevan.core.rtk.record

import com.galvevan.core.common.FailureReason
import java.io.File

/**
 * RTK 记录器配置。
 */
data class RecorderConfig(
    val dir: File,
    val rawEnabled: Boolean = true,
    val csvEnabled: Boolean = true,
    val maxFileBytes: Long = DEFAULT_MAX_FILE_BYTES,
    val maxFiles: Int = DEFAULT_MAX_FILES,
    val fileNamePrefix: String = DEFAULT_PREFIX,
) {
    /**
     * 校验配置；非法返回 [FailureReason]，合法返回 null。
     */
    fun validate(): FailureReason? {
        if (fileNamePrefix.isBlank()) return invalid("fileNamePrefix 不能为空")
        // Either separator would let the prefix name a path instead of a bare name.
        if ('/' in fileNamePrefix || '\\' in fileNamePrefix) return invalid("fileNamePrefix 不能含路径分隔符")
        if (maxFileBytes <= 0) return invalid("maxFileBytes 必须为正数")
        if (maxFiles < 1) return invalid("maxFiles 必须 >= 1")
        return null
    }

    private fun invalid(detail: String): FailureReason =
        FailureReason(RecorderFailureCodes.INVALID_CONFIG, detail)

    companion object {
        const val DEFAULT_MAX_FILE_BYTES: Long = 8L * 1024 * 1024
        const val DEFAULT_MAX_FILES: Int = 20
        const val DEFAULT_PREFIX: String = "rtk"
    }
}
