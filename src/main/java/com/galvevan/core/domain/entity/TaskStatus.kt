/*
 * Serializable task progress states, each encoded by its constant name, so renaming one changes
 * the encoded values.
 */
package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

@Serializable
enum class TaskStatus {
    PENDING,
    IN_PROGRESS,
    DONE,
}
