package com.galvevan.core.data

import com.galvevan.core.data.db.entity.PipelineNodeEntity

/**
 * "Locally edited" = edited after its last import — `updatedAt > importedAt`. A node with a
 * `null` `importedAt` counts as edited. Equality is NOT edited.
 */
internal fun PipelineNodeEntity.isLocallyEdited(): Boolean = importedAt == null || updatedAt > importedAt!!
