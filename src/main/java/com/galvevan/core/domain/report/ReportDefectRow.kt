/*
 * One report defect entry with optional measurements and photo paths, plus display labels looked
 * up through DisplayNames.
 */
package com.galvevan.core.domain.report

import com.galvevan.core.domain.DisplayNames
import com.galvevan.core.domain.entity.DefectCategory
import com.galvevan.core.domain.entity.Severity

data class ReportDefectRow(
    val category: DefectCategory,
    val severity: Severity,
    val description: String? = null,
    /** Measured value in mm; null when unknown. */
    val measuredValueMm: Int? = null,
    /** Distance in mm; null when unknown. */
    val distanceMm: Int? = null,
    val photoRelativePaths: List<String> = emptyList(),
) {
    /**
     * Computed on each read rather than stored, so it stays out of equals, hashCode, copy and
     * toString.
     */
    val categoryLabel: String get() = DisplayNames.defectCategory(category)
    val severityLabel: String get() = DisplayNames.severity(severity)
}
