/*
 * Serializable enum giving the two kinds a section marker can take.
 */
package com.galvevan.core.domain.section

import kotlinx.serialization.Serializable

@Serializable
enum class SectionMarkerKind { WELL, JOINT }
