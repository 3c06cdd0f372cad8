package com.galvevan.core.domain.usecase

import java.io.File

/** 全量交换包导出结果：导出文件 + 各类记录计数。 */
data class FullExchangeExportResult(
    val file: File,
    val fileName: String,
    val areaCount: Int,
    val nodeCount: Int,
    val segmentCount: Int,
    val junctionCount: Int,
    val ledgerCount: Int,
    val inspectionCount: Int,
    val standardCount: Int,
    val exportedAt: Long,
)
