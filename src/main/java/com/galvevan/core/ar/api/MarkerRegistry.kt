/*
 * Looks up marker descriptors by name or by area and registers new ones. Registration reports
 * failure through Outcome, and imgdbFor maps an area to its image database or to null.
 */
package com.galvevan.core.ar.api

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.entity.MarkerDescriptor

interface MarkerRegistry {
    fun findByName(name: String): MarkerDescriptor?
    suspend fun findByArea(areaId: String): List<MarkerDescriptor>
    suspend fun register(descriptor: MarkerDescriptor): Outcome<Unit>
    fun imgdbFor(areaId: String): ImgdbRef?
}
