/*
 * Describes one attachment record: a file linked to an owner given by ownerType and ownerId, with
 * its path, sha256 string, size and creation time, plus optional position fields that default to
 * null.
 */
package com.galvevan.core.data.db.entity

data class AttachmentEntity(
    val id: String,
    val ownerType: String,
    val ownerId: String,
    val kind: String,
    val filePath: String,
    val sha256: String,
    val sizeBytes: Long,
    val createdAt: Long,
    // Geo & position fields
    val latDeg: Double? = null,
    val lonDeg: Double? = null,
    val planXmm: Long? = null,
    val planYmm: Long? = null,
    val bearingDeg: Double? = null,
    val capturedAt: Long? = null,
    val deviceLabel: String? = null,
    val positionQuality: String? = null,
)
