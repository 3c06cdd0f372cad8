package com.galvevan.core.domain.usecase

import java.io.File

/** Result metadata returned after writing a modeling-changes file. */
data class ModelingChangesExportResult(
    val file: File,
    val fileName: String,
    val recordCount: Int,
    val exportedAt: Long,
)
