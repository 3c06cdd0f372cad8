/*
 * Names what an attachment can belong to: a point, defect or task.
 */
package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

@Serializable
enum class AttachmentOwnerType { POINT, DEFECT, TASK }
