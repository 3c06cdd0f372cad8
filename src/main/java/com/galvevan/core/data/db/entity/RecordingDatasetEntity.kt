package com.galvevan.core.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 采集数据集。
 */
@Entity(tableName = "recording_datasets")
data class RecordingDatasetEntity(
    @PrimaryKey val id: String,
    val name: String,
    val dirPath: String,                   // 数据集目录
    val durationMs: Long,

    val cameraTrack: String,
    val hasCustomTrack: Boolean,

    // ── 元数据 ──
    val deviceModel: String,
    val deviceFingerprint: String,
    val appVersion: String,
    val arCoreVersion: String,

    // ── 采集目的 ──
    val purpose: String,
    val notes: String? = null,

    val createdAt: Long,
)
