/*
 * Serializable tag telling whether a section runs along or across the line.
 */
package com.galvevan.core.domain.section

import kotlinx.serialization.Serializable

@Serializable
enum class SectionKind { LONGITUDINAL, TRANSVERSE }
