/*
 * Defines three serializable severity levels, with enum ordinals ascending from LOW to HIGH.
 */
package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

@Serializable
enum class Severity { LOW, MEDIUM, HIGH }
