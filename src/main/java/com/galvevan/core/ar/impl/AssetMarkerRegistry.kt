/*
 * Reads a JSON marker list from the app's assets on first use and turns each entry into a
 * MarkerDescriptor. Name and area lookups all run against that in-memory list. A read or decode
 * failure produces an empty list, and that empty list is cached like any other, so lookups then
 * find nothing. register only checks its input and then always returns a Failure.
 */
package com.galvevan.core.ar.impl

import android.content.Context
import com.galvevan.core.ar.api.ImgdbRef
import com.galvevan.core.ar.api.MarkerRegistry
import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.entity.MarkerDescriptor
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 基于 `assets/markers/markers-registry.json` 的注册表。
 *
 * 职责:
 *  - 首次访问时懒加载清单 JSON,反序列化为 [MarkerDescriptor]。
 *  - 只读:[register] 预检通过后返回 "NotImplemented" 失败。
 */
class AssetMarkerRegistry(
    private val context: Context,
) : MarkerRegistry {

    // 懒加载缓存。
    @Volatile
    private var cache: List<MarkerDescriptor>? = null

    /**
     * With ignoreUnknownKeys, extra fields in the asset JSON are skipped instead of failing the
     * whole decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The checks run in a fixed order: size first, then the duplicate name, then NotImplemented. A
     * descriptor with width 0 and a taken name therefore gets MissingPhysicalSize.
     */
    override suspend fun register(descriptor: MarkerDescriptor): Outcome<Unit> {
        // 本层只读:先做预检,预检通过后仍返回 NotImplemented。
        if (descriptor.physicalWidthMm <= 0 || descriptor.physicalHeightMm <= 0) {
            return Outcome.Failure(
                FailureReason("MissingPhysicalSize"),
            )
        }
        // This goes through findByName, so the first register call may be what loads the asset
        // list.
        if (findByName(descriptor.name) != null) {
            return Outcome.Failure(FailureReason("DuplicateName"))
        }
        return Outcome.Failure(
            FailureReason(
                "NotImplemented",
                "assets \u6ce8\u518c\u6587\u4ef6\u5728\u5f53\u524d\u9636\u6bb5\u4e3a\u53ea\u8bfb",
            ),
        )
    }

    override suspend fun findByArea(areaId: String): List<MarkerDescriptor> =
        all().filter { it.areaId == areaId }

    override fun findByName(name: String): MarkerDescriptor? =
        all().firstOrNull { it.name == name }

    /**
     * Every area points at the same registry asset with version 1. Only markerCount varies, so
     * three markers in an area give markerCount 3, and an area with no markers gives null.
     */
    override fun imgdbFor(areaId: String): ImgdbRef? {
        val areaMarkers = all().filter { it.areaId == areaId }
        return if (areaMarkers.isEmpty()) {
            null
        } else {
            ImgdbRef(
                areaId = areaId,
                file = REGISTRY_ASSET,
                version = 1,
                markerCount = areaMarkers.size,
            )
        }
    }

    /** 懒加载并返回全量清单。 */
    fun all(): List<MarkerDescriptor> = cache ?: load().also { cache = it }

    private fun load(): List<MarkerDescriptor> {
        val text = try {
            context.assets.open(REGISTRY_ASSET).bufferedReader().use { it.readText() }
        } catch (t: Throwable) {
            // 资产缺失或读取失败时返回空集。
            return emptyList()
        }
        return try {
            // markerId is built from the name, so "A1" becomes "asset-marker-A1". Entries that
            // share a name share an id, and findByName returns the first of them.
            json.decodeFromString(RegistryFile.serializer(), text).markers.map { e ->
                MarkerDescriptor(
                    id = "asset-marker-${e.name}",
                    areaId = e.area,
                    name = e.name,
                    physicalWidthMm = e.physicalWidthMm,
                    physicalHeightMm = e.physicalHeightMm,
                    planXmm = e.planXmm,
                    planYmm = e.planYmm,
                    yawDeg = e.yawDeg,
                    imageFile = e.imageFile,
                    note = e.note,
                )
            }
        } catch (t: Throwable) {
            // One malformed entry makes the whole list empty, not just that entry.
            emptyList()
        }
    }

    companion object {
        const val REGISTRY_ASSET = "markers/markers-registry.json"
        const val MARKER_DIR = "markers"
    }

    /**
     * A missing size decodes as 0. load keeps such entries as they are, although register would
     * reject the same values.
     */
    @Serializable
    private data class Entry(
        val name: String,
        val area: String,
        val imageFile: String? = null,
        val physicalWidthMm: Int = 0,
        val physicalHeightMm: Int = 0,
        val planXmm: Long = 0,
        val planYmm: Long = 0,
        val yawDeg: Double = 0.0,
        val note: String? = null,
    )

    /**
     * If the markers array is absent, it decodes as an empty list.
     */
    @Serializable
    private data class RegistryFile(
        val format: String? = null,
        val version: Int = 1,
        val markers: List<Entry> = emptyList(),
    )
}
