/*
 * Stores attachment files under the app's files directory and keeps their metadata as one JSON
 * list in a JsonFileStore. Callers get a target path from allocateFile, write the file there
 * themselves, then call register, which hashes and measures it and appends a record. resolve turns
 * a record back into a File. Records hold filesDir-relative paths with '/' separators, so lookups
 * do not depend on the absolute directory.
 */
package com.galvevan.core.data

import android.content.Context
import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.common.hash.Sha256
import com.galvevan.core.domain.contract.AttachmentRepository
import com.galvevan.core.domain.entity.Attachment
import com.galvevan.core.domain.entity.AttachmentKind
import com.galvevan.core.domain.entity.AttachmentOwnerType
import java.io.File
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer

/**
 * 本地文件 + 元数据索引的 [AttachmentRepository] 实现。
 *
 * 文件存放在 `filesDir/attachments/<kind>/` 下；附件 id 为随机 UUID。
 * 元数据存到 [JsonFileStore]（`filesDir/store/attachments.json`）。
 *
 * `filePath` 统一用 `filesDir` 的**相对路径**存。
 */
class FileAttachmentRepository(
    context: Context,
    private val now: () -> Long = System::currentTimeMillis,
) : AttachmentRepository {

    private val filesRoot = context.filesDir
    private val attachmentsRoot = File(filesRoot, "attachments")
    private val store = JsonFileStore(
        File(filesRoot, "store/attachments.json"),
        ListSerializer(Attachment.serializer()),
    ) { emptyList() }

    /**
     * Only the per-kind folder is created, not the file itself, so the caller must write the file
     * before register will accept it.
     */
    override fun allocateFile(kind: AttachmentKind, fileName: String): File {
        val dir = File(attachmentsRoot, kind.kindDirName()).apply { mkdirs() }
        return File(dir, fileName.sanitizeFileName())
    }

    override suspend fun register(
        ownerType: AttachmentOwnerType,
        ownerId: String,
        kind: AttachmentKind,
        file: File,
    ): Outcome<Attachment> = try {
        if (!file.isFile) {
            Outcome.Failure(FailureReason("IoError", "附件文件不存在：${file.path}"))
        } else {
            val attachment = Attachment(
                id = UUID.randomUUID().toString(),
                ownerType = ownerType,
                ownerId = ownerId,
                kind = kind,
                filePath = file.relativeTo(filesRoot).path.replace(File.separatorChar, '/'),
                sha256 = Sha256.ofFile(file),
                sizeBytes = file.length(),
                createdAt = now(),
            )
            store.update { list -> list.filterNot { it.id == attachment.id } + attachment }
            Outcome.Ok(attachment)
        }
    } catch (error: Throwable) {
        // Errors from hashing, path computation or saving the list all end here, so register
        // reports them as a Failure instead of throwing.
        Outcome.Failure(FailureReason("IoError", error.message))
    }

    /**
     * Sorted oldest first; sortedBy is stable, so equal timestamps keep their stored order.
     */
    override suspend fun byOwner(ownerType: AttachmentOwnerType, ownerId: String): List<Attachment> =
        store.read()
            .filter { it.ownerType == ownerType && it.ownerId == ownerId }
            .sortedBy { it.createdAt }

    override suspend fun all(): List<Attachment> = store.read()

    override fun resolve(attachment: Attachment): File = File(filesRoot, attachment.filePath)

    private fun AttachmentKind.kindDirName(): String = when (this) {
        AttachmentKind.PHOTO -> "photos"
        AttachmentKind.VIDEO -> "videos"
        AttachmentKind.AUDIO -> "audio"
        AttachmentKind.RECORDING -> "recordings"
    }

    /**
     * Keeps only the last segment for both separator styles, so 'a/b\c.jpg' gives 'c.jpg', and a
     * name ending in a separator becomes 'attachment'.
     */
    private fun String.sanitizeFileName(): String =
        substringAfterLast('/').substringAfterLast('\\').ifBlank { "attachment" }
}
