/*
 * Describes a serializable version 2 exchange snapshot: a header with schemaVersion, exportDate
 * and tenantId, followed by one flat list per entity kind. Every list defaults to empty, so
 * kotlinx.serialization decodes input that omits a section as an empty list instead of failing.
 */
package com.galvevan.core.domain.exchange

import kotlinx.serialization.Serializable

/**
 * V2 exchange format, including the `inspections` array.
 */
@Serializable
data class PipelineExchangeV2(
    val schemaVersion: Int = 2,
    val exportDate: Long,
    val tenantId: Long,
    val projects: List<ProjectDto> = emptyList(),
    val pipelines: List<PipelineDto> = emptyList(),
    val joints: List<JointDto> = emptyList(),
    val inspections: List<InspectionDto> = emptyList(),
    val qrCodes: List<QrCodeDto> = emptyList(),
    val linearLedgerEntries: List<LinearLedgerEntryDto> = emptyList(),
    val measurementHistory: List<MeasurementHistoryDto> = emptyList(),
    val deviceTemplates: List<DeviceTemplateDto> = emptyList(),
    val devices: List<DeviceDto> = emptyList(),
    val deviceSnapshots: List<DeviceSnapshotDto> = emptyList(),
) {
    /**
     * Only id and ledgerId are required. Every other field defaults to null, or photos to an empty
     * list, so a partly filled inspection still decodes.
     */
    @Serializable
    data class InspectionDto(
        val id: String,
        val ledgerId: String,
        val xMm: Long? = null,
        val yMm: Long? = null,
        val altMm: Long? = null,
        val faultType: String? = null,
        val severity: String? = null,
        val description: String? = null,
        val reporter: String? = null,
        val status: String? = null,
        val inspectionType: String? = null,
        val inspectionDate: Long? = null,
        val photos: List<String> = emptyList(),
        val createdAt: Long? = null,
        val updatedAt: Long? = null
    )

}
