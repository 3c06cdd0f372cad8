package com.galvevan.core.domain.report

/** Immutable snapshot of an inspection report. */
data class InspectionReportModel(
    val header: ReportHeader,
    val points: List<ReportPointSection>,
    val summary: ReportSummary,
)
