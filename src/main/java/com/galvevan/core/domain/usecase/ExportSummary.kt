package com.galvevan.core.domain.usecase

import java.io.File

/** 导出完成的结构化摘要。 */
data class ExportSummary(
    val outputDir: File,
    val exportedAt: Long,
    val fileCount: Int,
    val attachmentCount: Int,
    val missingAttachmentCount: Int,
)
