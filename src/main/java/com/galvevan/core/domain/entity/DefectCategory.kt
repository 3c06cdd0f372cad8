/*
 * Lists the defect categories; serialization uses constant names, so renaming one changes the
 * encoded form.
 */
package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

@Serializable
enum class DefectCategory { LEAK, CORROSION, EXPOSED, OCCUPIED, OTHER }
