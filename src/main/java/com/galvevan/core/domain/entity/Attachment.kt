/*
 * Serializable record that links a stored file, with its SHA-256 hash, byte size and kind, to an
 * owner given by type and id.
 */
package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

@Serializable
data class Attachment(
    val id: String,
    val ownerType: AttachmentOwnerType,
    val ownerId: String,
    val kind: AttachmentKind,
    val filePath: String,
    val sha256: String,
    val sizeBytes: Long,
    val createdAt: Long,
)
