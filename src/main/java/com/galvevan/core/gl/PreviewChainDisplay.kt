/*
 * Builds display-only geometry for tubes. TUBE items are joined into longer polylines by
 * SegmentChainer using shared endpoints within toleranceM, and every other item passes through
 * unchanged. It returns the display list together with two maps: member tube id to merged line id,
 * and merged line id to its member ids. The source items are never changed.
 */
package com.galvevan.core.gl

import com.galvevan.core.domain.preview.isAbsoluteSceneFrame
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.scene3d.SegmentChainer

/**
 * 把场景中多段管（TUBE）用 [SegmentChainer] 按共端点链成整条显示 polyline。
 *
 * - 非管项保持原样；未能并入任何链的管段原样保留；
 * - 只生成展示数据（附带成员 → 合并线、合并线 → 成员的映射），不改原管数据。
 */
fun buildChainedDisplay(items: List<SceneItem>, toleranceM: Double = 2.0): ChainedDisplay {
    // Empty input returns empty lists; input with no tubes returns the list as given.
    if (items.isEmpty()) return ChainedDisplay(emptyList(), emptyMap())
    val tubes = items.filter { it.kind == SceneKind.TUBE }
    val others = items.filterNot { it.kind == SceneKind.TUBE }
    if (tubes.isEmpty()) return ChainedDisplay(items, emptyMap())

    // Chain results are matched back to source tubes by id; ids with no tube here are dropped from
    // the member list.
    val tubeById = tubes.associateBy { it.id }
    // 绝对坐标场景帧时链接器第三参数取 1000.0，否则 0.0。
    val frameParam = if (items.isAbsoluteSceneFrame()) 1000.0 else 0.0
    // Each tube is passed with its id, its meta line key (possibly null) and its points.
    val chained = SegmentChainer.chain(
        tubes.map { SegmentChainer.ChainSegmentInput(it.id, it.meta?.lineKey, it.points) },
        toleranceM,
        frameParam,
    )
    val mergedByMember = mutableMapOf<String, String>()
    val map = mutableMapOf<String, List<String>>()
    val merged = chained.mapNotNull { line ->
        val members = line.memberIds.mapNotNull { tubeById[it] }
        // A chained line with no known member produces no display item.
        if (members.isEmpty()) return@mapNotNull null
        // A merged tube takes the largest member radius and the first member's colour.
        val item = SceneItem(
            id = line.id, kind = SceneKind.TUBE,
            points = line.points,
            radiusM = members.maxOf { it.radiusM },
            colorArgb = members.first().colorArgb,
            false, null,
        )
        map[line.id] = members.map { it.id }
        // Every member id the chainer reported is mapped, including ids that had no source tube.
        for (memberId in line.memberIds) mergedByMember[memberId] = line.id
        item
    }
    // Output order is non-tubes, then tubes left unchained, then merged lines.
    val displayItems = others + tubes.filterNot { it.id in mergedByMember } + merged
    return ChainedDisplay(displayItems, mergedByMember, map)
}
