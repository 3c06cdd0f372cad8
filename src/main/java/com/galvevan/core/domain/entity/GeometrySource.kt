/*
 * Records where geometry came from: imported, surveyed or corrected.
 */
package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

@Serializable
enum class GeometrySource { IMPORT, SURVEY, CORRECTED }
