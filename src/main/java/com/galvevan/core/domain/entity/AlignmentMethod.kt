/*
 * Serializable enum of three alignment methods; constants serialize by name.
 */
package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

@Serializable
enum class AlignmentMethod {
    SINGLE_MARKER,
    MULTI_MARKER,
    MANUAL,
}
