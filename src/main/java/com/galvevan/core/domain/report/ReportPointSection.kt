/*
 * One inspected point of a report, listing its defects and photos.
 */
package com.galvevan.core.domain.report

/**
 * Defects and photos default to empty lists when omitted.
 */
data class ReportPointSection(
    val seq: Int,
    val inspectedAt: Long,
    val locationText: String,
    val nearestSegmentName: String? = null,
    val nearestNodeName: String? = null,
    val note: String? = null,
    val defects: List<ReportDefectRow> = emptyList(),
    val photoRelativePaths: List<String> = emptyList(),
)
