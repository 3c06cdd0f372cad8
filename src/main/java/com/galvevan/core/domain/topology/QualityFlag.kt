package com.galvevan.core.domain.topology

import kotlinx.serialization.Serializable

/** One quality / consistency flag: identifier, type and message. */
@Serializable
data class QualityFlag(val id: String, val type: String, val message: String)
