/*
 * Count totals for a report, all supplied by the caller.
 */
package com.galvevan.core.domain.report

data class ReportSummary(
    val pointCount: Int,
    val defectCount: Int,
    val highCount: Int,
    val mediumCount: Int,
    val lowCount: Int,
    val attachmentCount: Int,
)
