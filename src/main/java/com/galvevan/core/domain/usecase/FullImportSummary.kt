package com.galvevan.core.domain.usecase

/** 全量导入结果：各类写入计数。 */
data class FullImportSummary(
    val segmentCount: Int,
    val nodeCount: Int,
    val ledgerCount: Int,
    val inspectionCount: Int,
    val standardCount: Int,
    /** 受保护的管段条数。 */
    val protectedSegmentCount: Int = 0,
)
