/*
 * Defines the JSON exchange document for inspection data: one root object holding flat lists of
 * tasks, points, defects and attachments that link to each other by string ids instead of nesting.
 * Tasks list their point ids, points name their task, defects name their point, and attachments
 * name an owner by type and id. Format and version default to the companion constants.
 */
package com.galvevan.core.domain.exchange

import kotlinx.serialization.Serializable

/**
 * inspection-export-v1 — 检测数据交换格式。
 *
 * 包含任务、检测点、缺陷与附件；附件仅记录文件名、sha256 与大小，不带字节。
 */
@Serializable
public data class InspectionExportV1(
    val format: String = FORMAT,
    val version: Int = VERSION,
    val exportedAt: String,
    val exporterVersion: String,
    val tasks: List<TaskDto> = emptyList(),
    val points: List<PointDto> = emptyList(),
    val defects: List<DefectDto> = emptyList(),
    val attachments: List<AttachmentDto> = emptyList(),
) {
    /**
     * With kotlinx.serialization's default Json settings, fields equal to their defaults are left
     * out of the output, so format and version are written only when defaults are encoded.
     */
    public companion object {
        public const val FORMAT: String = "inspection-export-v1"
        public const val VERSION: Int = 1
        public const val FILE_NAME: String = "inspection-export-v1.json"
    }

    @Serializable
    public data class TaskDto(
        val id: String,
        val name: String,
        val status: String,
        val points: List<String> = emptyList(),
        val areaId: String? = null,
        val assignee: String? = null,
        val plannedAt: Long? = null,
        val createdAt: Long? = null,
        val updatedAt: Long? = null,
    )

    /**
     * The pose is carried as a JSON string inside the JSON document, and inspectedAt must always
     * be present.
     */
    @Serializable
    public data class PointDto(
        val id: String,
        val taskId: String,
        val segmentId: String? = null,
        val nodeId: String? = null,
        val poseJson: String,
        val planXmm: Long? = null,
        val planYmm: Long? = null,
        val note: String? = null,
        val inspector: String? = null,
        val inspectedAt: Long,
        val anchorRecordId: String? = null,
    )

    @Serializable
    public data class DefectDto(
        val id: String,
        val pointId: String,
        val category: String,
        val severity: String,
        val description: String? = null,
        val measuredValueMm: Int? = null,
        val distanceMm: Int? = null,
        val createdAt: Long? = null,
    )

    /**
     * The attachment holds no file bytes, so the file has to be matched by fileName and checked
     * against sha256 and sizeBytes.
     */
    @Serializable
    public data class AttachmentDto(
        val id: String,
        val ownerType: String,
        val ownerId: String,
        val kind: String,
        val fileName: String,
        val sha256: String,
        val sizeBytes: Long? = null,
        val createdAt: Long? = null,
    )
}
