/*
 * Holds one recording dataset entry for JSON; only id is required, so input missing other keys
 * decodes using the defaults below.
 */
package com.galvevan.core.data.migration

import kotlinx.serialization.Serializable

/**
 * With default Json settings, fields equal to their defaults are omitted when encoding.
 */
@Serializable
data class RecordingDatasetJson(
    val id: String,
    val name: String = "",
    val dirPath: String = "",
    val durationMs: Long = 0L,
    val cameraTrack: String = "VGA",
    val hasCustomTrack: Boolean = false,
    val deviceModel: String = "",
    val deviceFingerprint: String = "",
    val appVersion: String = "",
    val arCoreVersion: String = "",
    val purpose: String = "DEBUG",
    val notes: String? = null,
    val createdAt: Long = 0L,
)
