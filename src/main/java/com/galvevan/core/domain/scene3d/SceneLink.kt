/*
 * Maps between a section view and its 3D scene using only the segment and node names stamped into
 * scene item meta and the section's own lists. Route restriction and subset focus rebuild bounds
 * and camera fit through Scene3DBuilder, so framing matches the full scene. Links from
 * sectionAnchors feed highlightBySection, and sectionAnchorOf maps a picked item back to a segment
 * and optional chainage. Nothing keeps state; each call returns new values.
 */
package com.galvevan.core.domain.scene3d

import com.galvevan.core.domain.section.SectionViewData
import kotlin.math.max

/**
 * Section&harr;3D linking: pure helpers over the [Scene3D] IR plus the raw [SectionViewData].
 *
 * Everything here is deterministic domain logic with no platform deps: route restriction,
 * item-subset camera fit that reuses the same framing math the scene was built with,
 * cross-view highlight resolution, and the anchor lookup from a 3D item back to the section.
 *
 * It reads only what the builder already stamped into [SceneItem.meta] (segment/node
 * names) and the section's own data.
 */
object SceneLink {

    /**
     * The scene restricted to a route (the `segmentName`s it follows). Items whose segment
     * is NOT on the route are dropped; layer groups and bounds are RECOMPUTED from the kept
     * items, and the camera fit follows, reusing the same fit math as the full scene.
     */
    fun sceneForRoute(scene: Scene3D, route: List<String>): Scene3D {
        // A set makes each membership test constant-time; an empty route keeps no items.
        val onRoute = route.toHashSet()
        // Items with no meta or no segment name never survive, since the comparison against true
        // fails for null.
        val items = scene.items.filter { it.meta?.segmentName?.let { n -> n in onRoute } == true }
        val kept = items.associateBy { it.id }
        // Keep each layer group's surviving items; drop groups left empty.
        val layerGroups = scene.layerGroups.mapNotNull { g ->
            val ids = g.itemIds.filter { it in kept }
            // The depth range comes only from the kept items' depthM; if none of them has a depth,
            // both ends fall back to 0.0.
            if (ids.isEmpty()) null else LayerGroup(
                key = g.key,
                itemIds = ids,
                depthMinM = ids.mapNotNull { kept.getValue(it).meta?.depthM }.minOrNull() ?: 0.0,
                depthMaxM = ids.mapNotNull { kept.getValue(it).meta?.depthM }.maxOrNull() ?: 0.0,
            )
        }
        // Bounds are taken from the kept items, and the ground grid is resized to the larger of
        // the new width and depth while keeping the old spacing.
        val bounds = Scene3DBuilder.boundsOf(items)
        return Scene3D(
            items = items,
            layerGroups = layerGroups,
            boundsM = bounds,
            cameraFit = Scene3DBuilder.cameraFitOf(bounds, items),
            ground = SceneGround(extentM = max(bounds.widthM, bounds.depthM), spacingM = scene.ground.spacingM),
            qualityFlags = scene.qualityFlags,
        )
    }

    /**
     * A camera fit framed on an arbitrary subset of items using the SAME framing the
     * builder used for the whole scene ([Scene3DBuilder.cameraFitOf]). Falls back to the
     * scene's own fit when no ids are given or none match.
     */
    fun focusFit(scene: Scene3D, itemIds: Collection<String>): CameraFit {
        if (itemIds.isEmpty()) return scene.cameraFit
        val idSet = itemIds.toHashSet()
        val items = scene.items.filter { it.id in idSet }
        // Ids that match no item are ignored; for example, ids {a, missing} frame only item a.
        if (items.isEmpty()) return scene.cameraFit
        return Scene3DBuilder.cameraFitOf(Scene3DBuilder.boundsOf(items), items)
    }

    /**
     * Section-side anchors that have a 3D counterpart: each section segment linked to the
     * first TUBE carrying it, and each section marker linked to the first PIN on that node.
     */
    fun sectionAnchors(section: SectionViewData, scene: Scene3D): List<Link> {
        val tubeBySegment = HashMap<String, String>()
        val pinByNode = HashMap<String, String>()
        for (it in scene.items) {
            val meta = it.meta ?: continue
            when (it.kind) {
                // putIfAbsent keeps the first tube or pin in scene order, so later items with the
                // same name are never linked from the section.
                SceneKind.TUBE -> meta.segmentName?.let { n -> tubeBySegment.putIfAbsent(n, it.id) }
                SceneKind.PIN -> meta.nodeName?.let { n -> pinByNode.putIfAbsent(n, it.id) }
                else -> Unit
            }
        }
        val out = ArrayList<Link>()
        for (segmentName in sectionSegmentNames(section)) {
            val tubeId = tubeBySegment[segmentName] ?: continue
            out += Link(LinkKind.SEGMENT, segmentName, tubeId)
        }
        // Segment links come first, then node links; markers are not de-duplicated, so two markers
        // sharing a name yield two links.
        for (marker in section.markers) {
            val pinId = pinByNode[marker.name] ?: continue
            out += Link(LinkKind.NODE, marker.name, pinId)
        }
        return out
    }

    /**
     * Re-colour every scene item linked to the section-side [anchor] so the cross-view
     * marker shows on the 3D model too; all others keep their colour.
     * Pure: returns a new [Scene3D].
     */
    fun highlightBySection(scene: Scene3D, anchor: Link, color: Int = 0xE600E5FF.toInt()): Scene3D {
        // Each item is tested on its own, so a segment anchor colours every tube of that segment,
        // not only the one sectionAnchors linked.
        val items = scene.items.map { if (matches(it, anchor)) it.copy(colorArgb = color) else it }
        return scene.copy(items = items)
    }

    /**
     * A 3D item -> its section-side anchor: the item's segment name, plus the chainage of
     * the section marker on the item's node when one is found. Null when the item is
     * unknown or carries no segment link.
     */
    fun sectionAnchorOf(
        scene: Scene3D,
        itemId: String,
        section: SectionViewData? = null,
    ): SectionAnchorRef? {
        val item = scene.items.firstOrNull { it.id == itemId } ?: return null
        val meta = item.meta ?: return null
        val seg = meta.segmentName ?: return null
        // If the item's node matches a known section marker, hand its chainage;
        // chainage stays null for a plain segment hit.
        val node = meta.nodeName
        // Chainage is taken from the first marker whose name equals the node; it stays null when
        // there is no section or no match.
        val chainage = if (node != null && section != null) {
            section.markers.firstOrNull { it.name == node }?.chainageM
        } else null
        return SectionAnchorRef(segmentName = seg, chainageM = chainage)
    }

    private fun matches(item: SceneItem, anchor: Link): Boolean {
        val meta = item.meta ?: return false
        return when (anchor.kind) {
            // Segment anchors match tubes only, while node anchors match an item of any kind that
            // carries that node name.
            LinkKind.SEGMENT -> item.kind == SceneKind.TUBE && meta.segmentName == anchor.name
            LinkKind.NODE -> meta.nodeName == anchor.name
        }
    }

    /** Segment names present in the section, de-duplicated, stable order (depth lines, stations, circles). */
    private fun sectionSegmentNames(section: SectionViewData): List<String> {
        val seen = LinkedHashSet<String>()
        // A depth line name contributes its text before the first '#', e.g. "S1#2" gives "S1"; a
        // name like "#2" gives an empty prefix and is skipped.
        for (l in section.depthLines) seen += l.name.substringBefore('#').ifEmpty { null } ?: continue
        for (s in section.stations) if (s.segmentName.isNotEmpty()) seen += s.segmentName
        for (c in section.circles) if (c.name.isNotEmpty()) seen += c.name
        return seen.toList()
    }
}
