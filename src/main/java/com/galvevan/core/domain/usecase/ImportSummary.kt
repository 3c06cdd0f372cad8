/*
 * Result of one exchange import: area ids, exchange counts, protected segments.
 */
package com.galvevan.core.domain.usecase

data class ImportSummary(
    val areaIds: List<String>,
    val nodeCount: Int,
    val segmentCount: Int,
    /** 各片区 replaceForArea 返回的受保护段数之和 */
    val protectedSegmentCount: Int = 0,
)
