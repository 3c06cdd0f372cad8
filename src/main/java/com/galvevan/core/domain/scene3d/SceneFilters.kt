/*
 * Narrows a Scene3D's items: filter keeps items passing every non-null criterion, and simplify
 * drops small-radius items and then caps the count by largest radius, keeping original order.
 */
package com.galvevan.core.domain.scene3d

/**
 * Katman grubu, ortam ve derinlik filtreleriyle bir bileşen alt kümesini seçer.
 */
fun Scene3D.filter(
    layerGroupKeys: Set<String>? = null,
    mediums: Set<String>? = null,
    /** meta.depthM bu aralıkta olmalı; depthM yoksa eklenmez. */
    depthRangeM: ClosedRange<Double>? = null,
): List<SceneItem> {
    // The item-to-layer map is built only when layer keys are given; an item listed in several
    // groups gets the last group's key.
    val layerOf = layerGroupKeys?.let { keys ->
        buildMap {
            layerGroups.forEach { g -> g.itemIds.forEach { put(it, g.key) } }
        }
    }
    return items.filter { item ->
        val m = item.meta
        val okLayer = layerGroupKeys == null || layerOf?.get(item.id) in layerGroupKeys
        val okMedium = mediums == null || m?.medium in mediums
        // With a depth range set, items lacking meta or depthM are excluded.
        val okDepth = depthRangeM == null || m?.depthM?.let { it in depthRangeM } == true
        okLayer && okMedium && okDepth
    }
}

/**
 * Mesh karmaşıklığını bütçeye indirge: küçük boru/aksesuarları eler ve hâlâ fazlaysa
 * yarıçapa göre en büyük `maxItems` bileşeni tutar. Orijinal sıra korunur.
 */
fun Scene3D.simplify(minRadiusM: Double? = null, maxItems: Int? = null): List<SceneItem> {
    var out = items
    if (minRadiusM != null) out = out.filter { it.radiusM >= minRadiusM }
    if (maxItems != null && maxItems >= 0 && out.size > maxItems) {
        // Example: radii [0.1, 0.3, 0.2] with maxItems 2 keep indices 1 and 2, re-sorted so the
        // output is [0.3, 0.2]; equal radii are ordered by id.
        val keep = out.withIndex()
            .sortedWith(compareByDescending<IndexedValue<SceneItem>> { it.value.radiusM }.thenBy { it.value.id })
            .take(maxItems)
            .map { it.index }
            .sorted()
        out = keep.map { out[it] }
    }
    return out
}
