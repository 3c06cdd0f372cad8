/*
 * Names where a junction came from; kotlinx serialization encodes each constant by name.
 */
package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

@Serializable
enum class JunctionSource { IMPORT, SURVEY, MANUAL }
