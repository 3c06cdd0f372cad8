/*
 * Tracks files attached to an owner, which is identified by owner type and id, and sorted by kind.
 * A target file can be allocated for writing and then registered against its owner to produce an
 * Attachment. Registered attachments can be listed per owner or in full.
 */
package com.galvevan.core.domain.contract

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.entity.Attachment
import com.galvevan.core.domain.entity.AttachmentKind
import com.galvevan.core.domain.entity.AttachmentOwnerType
import java.io.File

/** 附件仓库契约。 */
interface AttachmentRepository {
    /**
     * Unlike the plain lookups here, the result comes back wrapped in Outcome.
     */
    suspend fun register(
        ownerType: AttachmentOwnerType,
        ownerId: String,
        kind: AttachmentKind,
        file: File,
    ): Outcome<Attachment>

    /** 分配一个面向写入的目标文件。 */
    fun allocateFile(kind: AttachmentKind, fileName: String): File

    suspend fun byOwner(ownerType: AttachmentOwnerType, ownerId: String): List<Attachment>

    suspend fun all(): List<Attachment>

    /**
     * Maps a stored attachment back to its File, and, like allocateFile, does not suspend.
     */
    fun resolve(attachment: Attachment): File
}
