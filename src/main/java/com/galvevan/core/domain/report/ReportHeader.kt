/*
 * Report title block; only title, number and generation time are required.
 */
package com.galvevan.core.domain.report

data class ReportHeader(
    val title: String,
    val reportNo: String,
    val generatedAt: Long,
    val inspector: String? = null,
    val areaName: String? = null,
    val taskName: String? = null,
)
