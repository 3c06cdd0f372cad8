/*
 * Turns plan-view pipe segments and point nodes into a Y-up 3D scene of tubes, pin markers and
 * boxes, along with bounds, a camera fit, layer groups and a sorted list of provenance flags.
 * build first walks the segments and fills per-segment depth, medium and elevation lists that line
 * up index for index with dataset.segments. It then walks the nodes and reads those lists through
 * each node's nearest segment. Once every item exists, it takes the bounds, may append a ground
 * grid, and finds outliers against the median segment midpoint so it can fit bounds and camera
 * again without them. Layer groups bucket items by area and circuit or medium, and can be split
 * further into spatial components with a small union-find.
 */
package com.galvevan.core.domain.scene3d

import java.util.Locale
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Network nodes and segments -> [Scene3D]. Pure and deterministic: the same
 * dataset always yields the same id order and coordinates.
 *
 * Coordinate mapping (Y-up), from plan (X, Y) and depth below ground:
 *  - horizontal position: worldX = planX (m), worldZ = -planY.
 *  - vertical: worldY = (ground elevation − [verticalDatumM]) − depthM, with
 *    ground 0 when no [elevation] model is given; depth grows downward into
 *    negative Y.
 *  - radius = diameter / 2; a missing diameter gives radius 0 and is flagged.
 */
class Scene3DBuilder(
    /** Ground-grid line spacing in meters (generateGroundGrid = true). */
    val groundSpacingM: Double = 1.0,

    /**
     * Renders the ground reference as an XZ line grid spanning the scene
     * bounds. Default false => no ground geometry.
     */
    val generateGroundGrid: Boolean = false,

    /** Depth of a node whose nearest segment carries no burial depth. */
    val defaultNodeDepthM: Double = 0.8,

    /** PIN-marker radius in meters. */
    val pinRadiusM: Double = 0.03,

    /** Cube half-size in meters. */
    val boxHalfSizeM: Double = 0.2,

    /**
     * Splits each area+circuit layer bucket into spatially connected
     * components (bbox proximity of tubes plus node attachment to their
     * nearest segment), each becoming its own layer group.
     */
    val proximitySplit: Boolean = false,

    /** Bbox-gap tolerance in meters for the spatial clustering above. */
    val proximityToleranceM: Double = 2.0,

    /**
     * Outlier guard: an item whose plan XZ lies farther than this many
     * meters from the dataset's segment-midpoint MEDIAN is reported in
     * [Scene3D.outliers] and excluded from the fit bounds/camera.
     */
    val outlierDistanceM: Double = 100_000.0,

    /**
     * Terrain elevations. Non-null => tubes, pins and boxes follow the ground:
     * world y = (groundElevationM − verticalDatumM) − depthM. NULL => flat
     * ground at 0.
     */
    val elevation: ElevationModel? = null,

    /** Meters subtracted from ground elevations so the datum becomes y = 0. */
    val verticalDatumM: Double = 0.0,
) {

    /**
     * Segments must be processed before nodes: each node reads depth, medium and ground through
     * its nearest segment's index into the lists filled by the first loop.
     */
    fun build(dataset: SceneDataset): Scene3D {
        // Provenance flags, collected in a sorted set (deterministic output).
        val elevationDefaults = sortedSetOf<String>()

        // Items are appended in a fixed order: tubes in segment order, then a pin and a box for
        // each node, then any ground lines. Item ids and group membership follow this order.
        val items = ArrayList<SceneItem>()

        // Per-segment values reused by the node pass.
        val segmentDepth = ArrayList<Double?>(dataset.segments.size)
        val segmentMedium = ArrayList<String?>(dataset.segments.size)
        val segmentElevation =
            ArrayList<SegmentElevation?>(dataset.segments.size)

        for (s in dataset.segments) {
            // Converts millimetres to metres. A missing depth stays null here, which puts the
            // tube's vertices at ground level and makes nodes attached to it fall back to
            // defaultNodeDepthM.
            val d = s.burialDepthMm?.div(1000.0)
            // These lists are appended before the degenerate check below, so index i always refers
            // to dataset.segments[i], even for segments that produce no tube.
            segmentDepth += d
            segmentMedium += s.medium
            val elev = elevation?.segmentElevationsM(s.name, s.polylineM.size)
            segmentElevation += elev
            if (elev?.isEstimated == true) {
                elevationDefaults.add("segment:${s.name}:elevation-estimated")
            }
            if (d == null) elevationDefaults.add("segment:${s.name}:no-depth")
            if (s.diameterMm == null) {
                elevationDefaults.add("segment:${s.name}:no-diameter")
            }

            // A polyline with fewer than two points cannot form a tube. Its flag is still
            // recorded, and it keeps its slot in the parallel lists.
            if (s.polylineM.size < 2) {
                elevationDefaults.add("segment:${s.name}:degenerate")
                continue
            }
            // Each vertex gets its own ground height:
            // world y = ground − datum − burial depth, world z = −plan y.
            val pts3 = ArrayList<SceneSpan3>(s.polylineM.size)
            s.polylineM.forEachIndexed { i, (px, py) ->
                val g = elev?.groundElevationM?.getOrNull(i) ?: 0.0
                val wy = (g - verticalDatumM) - (d ?: 0.0)
                pts3 += SceneSpan3(px, wy, -py)
            }
            // The radius is diameterMm / 2000: 110 mm gives 0.055 m, and a null diameter gives 0.
            items += SceneItem(
                id = "tube:${s.name}",
                kind = SceneKind.TUBE,
                points = pts3,
                radiusM = (s.diameterMm ?: 0) / 2000.0,
                colorArgb = SceneColors.byMedium(s.medium),
                false,
                meta = SceneMeta(
                    segmentName = s.name,
                    depthM = d,
                    diameterMm = s.diameterMm,
                    medium = s.medium,
                    area = s.area,
                    groundElevationM = elev?.meanM,
                    elevationEstimated = elev?.isEstimated == true,
                ),
            )
        }

        for (n in dataset.nodes) {
            // The node inherits depth, medium and area of its nearest segment
            // (the first one on ties).
            val nearest = nearestSegmentIndex(n, dataset.segments)
            // nearest is null only when no segment has a non-empty polyline. The node then gets
            // the default depth and no medium, area or segment.
            val depth = nearest?.let { segmentDepth[it] }
            if (depth == null) elevationDefaults.add("node:${n.name}:depth-default")
            val effectiveDepth = depth ?: defaultNodeDepthM
            val nodeMedium = nearest?.let { segmentMedium[it] }
            val nodeArea = nearest?.let { dataset.segments[it].area }
            val nodeSegment = nearest?.let { dataset.segments[it].name }
            // Ground elevation under the node and whether it was estimated.
            val nodeGround = nodeGroundElevation(
                name = n.name,
                nearest = nearest,
                segmentGrounds = segmentElevation,
            )
            if (nodeGround?.second == true) {
                elevationDefaults.add("node:${n.name}:elevation-estimated")
            }
            // Without an elevation model nodeGround is null, so the pin top sits at
            // −verticalDatumM. Example: ground 5.0, datum 2.0 and depth 0.8 give groundY 3.0 and
            // bottomY 2.2.
            val groundY = (nodeGround?.first ?: 0.0) - verticalDatumM
            val bottomY = groundY - effectiveDepth
            // The pin and the box share this meta, so both carry nodeName and fall into the same
            // layer bucket.
            val nodeMeta = SceneMeta(
                segmentName = nodeSegment,
                depthM = effectiveDepth,
                medium = nodeMedium,
                area = nodeArea,
                nodeName = n.name,
                groundElevationM = nodeGround?.first,
                elevationEstimated = nodeGround?.second == true,
            )
            // The pin runs from the ground point straight down to the bottom point, and the box
            // sits centred on that bottom point.
            items += SceneItem(
                id = "pin:${n.name}",
                kind = SceneKind.PIN,
                points = listOf(
                    SceneSpan3(n.planXm, groundY, -n.planYm),
                    SceneSpan3(n.planXm, bottomY, -n.planYm),
                ),
                radiusM = pinRadiusM,
                colorArgb = SceneColors.byMedium(nodeMedium),
                false,
                meta = nodeMeta,
            )
            items += SceneItem(
                id = "box:${n.name}",
                kind = SceneKind.BOX,
                points = listOf(
                    SceneSpan3(n.planXm, bottomY, -n.planYm),
                ),
                radiusM = boxHalfSizeM,
                colorArgb = SceneColors.byMedium(nodeMedium),
                false,
                meta = nodeMeta,
            )
        }

        // Bounds are taken before the grid is appended, so the grid spans exactly the XZ extent of
        // tubes, pins and boxes, and the reported bounds leave it out.
        val fullBounds = boundsOf(items)
        if (generateGroundGrid) {
            // The grid lies at the global median ground less the datum, or at −verticalDatumM when
            // there is no elevation model.
            items += groundGridOf(fullBounds, (elevation?.globalMedianM ?: 0.0) - verticalDatumM)
        }
        val fullFit = cameraFitOf(fullBounds, items)

        // Outlier guard: items far from the dataset's median XZ are reported
        // and excluded from the fitted bounds.
        val outliers = detectOutliers(items, dataset)
        if (outliers.isNotEmpty()) {
            val byId = items.associateBy { it.id }
            for (o in outliers) {
                // Report the segment/node name rather than the render id.
                val who = byId[o.itemId]?.let { outlierLabel(it) } ?: o.itemId
                elevationDefaults.add("outlier:$who")
            }
        }
        // When nothing is an outlier, the full bounds and camera are reused as they are. Otherwise
        // both are recomputed from the remaining items.
        val fitItems = if (outliers.isEmpty()) items else {
            val outlierIds = outliers.mapTo(HashSet()) { it.itemId }
            items.filter { it.id !in outlierIds }
        }
        val fitBounds = if (outliers.isEmpty()) fullBounds else boundsOf(fitItems)
        val fitCamera = if (outliers.isEmpty()) fullFit else cameraFitOf(fitBounds, fitItems)

        // Layer groups keyed by area and circuit (or medium); insertion-ordered
        // buckets keep output deterministic.
        val groups = computeLayerGroups(items, dataset)

        // The ground size is the larger horizontal extent of the full bounds.
        val groundSize = max(fullBounds.widthM, fullBounds.depthM)

        return Scene3D(
            items = items,
            layerGroups = groups,
            boundsM = fullBounds,
            cameraFit = fullFit,
            ground = SceneGround(extentM = groundSize, spacingM = groundSpacingM),
            qualityFlags = elevationDefaults.toList(),
            outliers = outliers,
            robustBoundsM = fitBounds,
            robustCameraFit = fitCamera,
        )
    }

    /**
     * The median of plan-XZ segment midpoints is the scene's anchor; any item
     * farther than [outlierDistanceM] from it is an outlier.
     */
    private fun detectOutliers(
        items: List<SceneItem>,
        dataset: SceneDataset,
    ): List<OutlierRef> {
        // Only empty polylines are skipped. A single-point polyline still contributes its one
        // point as a midpoint.
        val mids = dataset.segments.mapNotNull { s ->
            s.polylineM.polylineMidpoint()
        }
        if (mids.isEmpty()) return emptyList()
        // Taking the median of plan X and plan Y and negating the Y median puts the anchor in
        // world Z. Example: plan Y midpoints 2, 4 and 9 give cz = −4.
        val cx = median(mids.map { it.first })
        val cz = -median(mids.map { it.second })
        val out = ArrayList<OutlierRef>()
        for (item in items) {
            // Items without points have no anchor and are never reported.
            val p = item.representativeXZ() ?: continue
            val d = hypot(p.first - cx, p.second - cz)
            if (d > outlierDistanceM) out += OutlierRef(itemId = item.id, distanceM = d)
        }
        // Worst offenders first.
        out.sortWith(compareByDescending<OutlierRef> { it.distanceM }.thenBy { it.itemId })
        return out
    }

    /** Segment name for tubes, node name otherwise; falls back to the id. */
    private fun outlierLabel(item: SceneItem): String =
        if (item.kind == SceneKind.TUBE) {
            item.meta?.segmentName ?: item.id.removePrefix("tube:")
        } else {
            // Pin and box ids have the form "pin:name" or "box:name", so the text after the first
            // colon is the node name.
            item.meta?.nodeName ?: item.id.substringAfter(':')
        }

    private fun computeLayerGroups(
        items: List<SceneItem>,
        dataset: SceneDataset,
    ): List<LayerGroup> {
        // Bucket key: area plus circuit, falling back to the medium.
        val bucketToIndices = LinkedHashMap<String, ArrayList<Int>>()
        for (i in items.indices) {
            // Items without meta, without an area, or without both circuit and medium join no
            // group. This includes the ground lines, which carry no meta.
            val m = items[i].meta ?: continue
            val area = m.area ?: continue
            val key = m.circuit ?: m.medium ?: continue
            // Only the circuit or medium is uppercased: area "N1" with medium "water" gives
            // "N1|WATER", so different cases of a medium share a bucket while areas stay
            // case-sensitive.
            bucketToIndices.getOrPut("$area|${key.uppercase(Locale.ROOT)}") {
                ArrayList()
            } += i
        }
        val out = ArrayList<LayerGroup>()
        for ((key, idxs) in bucketToIndices) {
            if (!proximitySplit) {
                out += groupOf(items, key, idxs)
            } else {
                val parts = spatialComponents(items, dataset, idxs)
                // Component numbering starts at 1, giving keys such as "N1|WATER#1" and
                // "N1|WATER#2".
                parts.forEachIndexed { n, part ->
                    out += groupOf(items, "$key#${n + 1}", part)
                }
            }
        }
        return out
    }

    /**
     * Disjoint clusters along plan-XZ: union-find over pairwise tube bbox gap
     * <= [proximityToleranceM], then each node item is joined with the tube
     * of its nearest segment. Components come back sorted by lowest index.
     */
    private fun spatialComponents(
        items: List<SceneItem>,
        dataset: SceneDataset,
        bucket: List<Int>,
    ): List<List<Int>> {
        // pos maps an item index to its position within the bucket. The union-find arrays work on
        // positions 0 until bucket.size.
        val pos = bucket.withIndex().associate { (p, i) -> i to p }
        val parent = IntArray(bucket.size) { it }
        // Pairwise union-find over tubes only.
        val tubes = bucket.filter { items[it].kind == SceneKind.TUBE }
        // Every pair of tubes in the bucket is compared, which is quadratic in the number of
        // tubes.
        for (ai in tubes.indices) for (bi in ai + 1 until tubes.size) {
            if (bboxDistance(items[tubes[ai]], items[tubes[bi]])
                <= proximityToleranceM
            ) {
                union(parent, pos.getValue(tubes[ai]), pos.getValue(tubes[bi]))
            }
        }
        // pinsBySegment maps a segment name to the item index of its tube in this bucket. If two
        // tubes share a name, the later one wins.
        val pinsBySegment = HashMap<String, Int>()
        for (idx in tubes) {
            items[idx].meta?.segmentName?.let { pinsBySegment[it] = idx }
        }
        val nodeByName = dataset.nodes.associateBy { it.name }
        // Node items join the component of their nearest segment's tube.
        for (n in bucket) {
            val st = items[n].meta ?: continue
            val nodeName = st.nodeName ?: continue
            val node = nodeByName[nodeName] ?: continue
            // The nearest segment is found from the node's plan coordinates, just as in build, so
            // the node attaches to the tube it inherited its meta from.
            val nearest = nearestSegmentIndex(node, dataset.segments) ?: continue
            val target = pinsBySegment[dataset.segments[nearest].name] ?: continue
            // The target tube may sit in another bucket. Pin and box are never unioned with each
            // other directly, so in that case each becomes its own component.
            if (pos.containsKey(target)) {
                union(parent, pos.getValue(n), pos.getValue(target))
            }
        }
        val groups = LinkedHashMap<Int, ArrayList<Int>>()
        for (i in bucket) groups.getOrPut(findRoot(parent, pos.getValue(i))) { ArrayList() }
            .add(i)
        // Each component's indices are sorted, and components are ordered by their smallest item
        // index, so the "#n" suffixes stay stable for the same input.
        return groups.values.map { it.sorted() }.sortedBy { it.min() }
    }

    /**
     * The first loop walks to the root. The second points every entry on the walked path straight
     * at that root, so later lookups for those entries take one step.
     */
    private fun findRoot(parent: IntArray, i: Int): Int {
        var r = i
        while (parent[r] != r) r = parent[r]
        var c = i
        while (parent[c] != r) {
            val next = parent[c]
            parent[c] = r
            c = next
        }
        return r
    }

    /**
     * The root of a is attached under the root of b. Without ranking, tree shape depends on call
     * order, but membership of the resulting components does not.
     */
    private fun union(parent: IntArray, a: Int, b: Int) {
        val ra = findRoot(parent, a)
        val rb = findRoot(parent, b)
        if (ra != rb) parent[ra] = rb
    }

    /**
     * Only x and z are used, so the distance is the plan gap between the two items' axis-aligned
     * boxes, ignoring depth.
     */
    private fun bboxDistance(a: SceneItem, b: SceneItem): Double {
        var aMinX = Double.MAX_VALUE
        var aMaxX = -Double.MAX_VALUE
        var aMinZ = Double.MAX_VALUE
        var aMaxZ = -Double.MAX_VALUE
        for (p in a.points) {
            if (p.x < aMinX) aMinX = p.x
            if (p.x > aMaxX) aMaxX = p.x
            if (p.z < aMinZ) aMinZ = p.z
            if (p.z > aMaxZ) aMaxZ = p.z
        }
        var bMinX = Double.MAX_VALUE
        var bMaxX = -Double.MAX_VALUE
        var bMinZ = Double.MAX_VALUE
        var bMaxZ = -Double.MAX_VALUE
        for (p in b.points) {
            if (p.x < bMinX) bMinX = p.x
            if (p.x > bMaxX) bMaxX = p.x
            if (p.z < bMinZ) bMinZ = p.z
            if (p.z > bMaxZ) bMaxZ = p.z
        }
        // interval gap per axis, 0 when they overlap
        val gapX = maxOf(bMinX - aMaxX, aMinX - bMaxX, 0.0)
        val gapZ = maxOf(bMinZ - aMaxZ, aMinZ - bMaxZ, 0.0)
        return hypot(gapX, gapZ)
    }

    private fun groupOf(items: List<SceneItem>, key: String, idxs: List<Int>): LayerGroup {
        // Items with a null depth are ignored here, and a group with no depths at all reports 0
        // for both minimum and maximum.
        val depths = idxs.mapNotNull { items[it].meta?.depthM }
        return LayerGroup(
            key = key,
            itemIds = idxs.map { items[it].id },
            depthMinM = depths.minOrNull() ?: 0.0,
            depthMaxM = depths.maxOrNull() ?: 0.0,
        )
    }

    /**
     * Ground elevation under a node: the node's own record wins, then the
     * mean ground of its nearest segment (if that profile is non-empty), then
     * the global median; NULL only when no [elevation] model was supplied.
     * Returns the level AND whether it was estimated.
     */
    private fun nodeGroundElevation(
        name: String,
        nearest: Int?,
        segmentGrounds:
        List<SegmentElevation?>,
    ): Pair<Double, Boolean>? {
        val model = elevation ?: return null
        // A node's own elevation record counts as measured, so it is returned with false.
        model.nodeElevationM(name)?.let { return it to false }
        val segMean = nearest
            ?.let { segmentGrounds.getOrNull(it) }
            ?.takeIf { it.groundElevationM.isNotEmpty() }
            ?.meanM
        // Both fallbacks are flagged as estimated. An empty segment profile is skipped in favour
        // of the global median.
        return (segMean ?: model.globalMedianM) to true
    }

    /** Index of the segment closest to the node in plan; first wins on ties. */
    private fun nearestSegmentIndex(node: SceneNodeInput, segments: List<SceneSegmentInput>): Int? {
        // The strict comparison keeps the first segment on ties. Empty polylines report
        // Double.MAX_VALUE and so are never chosen.
        var best = -1
        var bestDist = Double.MAX_VALUE
        for (i in segments.indices) {
            val d = pointToPolylineDistance(node.planXm, node.planYm, segments[i].polylineM)
            if (d < bestDist) {
                best = i
                bestDist = d
            }
        }
        return if (best >= 0) best else null
    }

    /**
     * Flat ground reference: line stripes along X and Z at height [gridY],
     * each reusing the TUBE line-strip mesh path, spanning the bounds.
     */
    private fun groundGridOf(bounds: SceneBounds, gridY: Double = 0.0): List<SceneItem> {
        val out = ArrayList<SceneItem>()
        // Non-positive spacing would never advance, so fall back to 1.0.
        val spacing = if (groundSpacingM > 0.0) groundSpacingM else 1.0
        var x = bounds.minX
        var i = 0
        // Example: minX 0, maxX 2.5 and spacing 1 give lines at x = 0, 1 and 2. The 1e-9 slack
        // keeps a final line at maxX when repeated addition falls slightly short of it.
        while (x <= bounds.maxX + 1e-9) {
            out += SceneItem(
                id = "ground:x:$i",
                kind = SceneKind.TUBE,
                points = listOf(
                    SceneSpan3(x, gridY, bounds.minZ),
                    SceneSpan3(x, gridY, bounds.maxZ),
                ),
                radiusM = 0.005,
                colorArgb = 0xE690A4AE.toInt(), // muted blue-grey
                false,
            )
            x += spacing
            i++
        }
        var z = bounds.minZ
        var j = 0
        while (z <= bounds.maxZ + 1e-9) {
            out += SceneItem(
                id = "ground:z:$j",
                kind = SceneKind.TUBE,
                points = listOf(
                    SceneSpan3(bounds.minX, gridY, z),
                    SceneSpan3(bounds.maxX, gridY, z),
                ),
                radiusM = 0.005,
                colorArgb = 0xE690A4AE.toInt(),
                false,
            )
            z += spacing
            j++
        }
        return out
    }

    /** Mean of a segment polyline's plan points. */
    private fun List<Pair<Double, Double>>.polylineMidpoint(): Pair<Double, Double>? {
        if (isEmpty()) return null
        var sx = 0.0
        var sy = 0.0
        for ((x, y) in this) {
            sx += x
            sy += y
        }
        val n = size.toDouble()
        return Pair(sx / n, sy / n)
    }

    /** Scene XZ anchor of one item (TUBE: mean of its points; PIN/BOX: its
     *  first point). Null only for a pointless item. */
    private fun SceneItem.representativeXZ(): Pair<Double, Double>? {
        if (points.isEmpty()) return null
        // A pin's first point is its top and a box's only point is its centre, and both share the
        // node's XZ.
        if (kind != SceneKind.TUBE) return Pair(points[0].x, points[0].z)
        var sx = 0.0
        var sz = 0.0
        for (p in points) {
            sx += p.x
            sz += p.z
        }
        val n = points.size.toDouble()
        return Pair(sx / n, sz / n)
    }

    private fun median(values: List<Double>): Double {
        // An empty list gives 0.0. Odd counts take the middle value ([1, 3, 7] gives 3), and even
        // counts average the two middle values ([1, 3, 7, 9] gives 5).
        if (values.isEmpty()) return 0.0
        val sorted = values.sorted()
        val n = sorted.size
        return if (n % 2 == 1) sorted[n / 2] else (sorted[n / 2 - 1] + sorted[n / 2]) / 2.0
    }

    companion object {
        /** Minimum planar distance from a point to a polyline. */
        fun pointToPolylineDistance(
            px: Double,
            py: Double,
            polyline: List<Pair<Double, Double>>,
        ): Double {
            // An empty polyline is infinitely far away, so nearest-segment searches pass over it.
            if (polyline.isEmpty()) return Double.MAX_VALUE
            if (polyline.size == 1) {
                val (ax, ay) = polyline[0]
                return hypot(px - ax, py - ay)
            }
            var best = Double.MAX_VALUE
            for (i in 0 until polyline.size - 1) {
                best = min(best, pointToSegmentDistance(px, py, polyline[i], polyline[i + 1]))
            }
            return best
        }

        private fun pointToSegmentDistance(
            px: Double,
            py: Double,
            a: Pair<Double, Double>,
            b: Pair<Double, Double>,
        ): Double {
            val vx = b.first - a.first
            val vy = b.second - a.second
            val len2 = vx * vx + vy * vy
            // A zero-length segment collapses to a point distance, which also avoids dividing by
            // len2 = 0.
            if (len2 <= 0.0) return hypot(px - a.first, py - a.second)
            // t is the projection of the point onto the segment, clamped to its ends. Example: a
            // (0,0), b (10,0) and p (4,3) give t 0.4, foot (4,0) and distance 3, while p (−2,0)
            // clamps to t 0 and gives distance 2.
            val t = (((px - a.first) * vx + (py - a.second) * vy) / len2).coerceIn(0.0, 1.0)
            return hypot(px - (a.first + vx * t), py - (a.second + t * vy))
        }

        fun boundsOf(items: List<SceneItem>): SceneBounds {
            var minX = Double.MAX_VALUE
            var minY = Double.MAX_VALUE
            var minZ = Double.MAX_VALUE
            var maxX = -Double.MAX_VALUE
            var maxY = -Double.MAX_VALUE
            var maxZ = -Double.MAX_VALUE
            var any = false
            for (item in items) {
                for (p in item.points) {
                    any = true
                    if (p.x < minX) minX = p.x
                    if (p.y < minY) minY = p.y
                    if (p.z < minZ) minZ = p.z
                    if (p.x > maxX) maxX = p.x
                    if (p.y > maxY) maxY = p.y
                    if (p.z > maxZ) maxZ = p.z
                }
            }
            // With no points at all, every bound is 0 instead of the sentinel extremes.
            if (!any) return SceneBounds(0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
            return SceneBounds(minX, minY, minZ, maxX, maxY, maxZ)
        }

        /**
         * The radius is the distance from bounds.center to the farthest point of any given item,
         * so a sphere of that radius around the centre holds every point.
         */
        fun cameraFitOf(bounds: SceneBounds, items: List<SceneItem>): CameraFit {
            val c = bounds.center
            var maxD2 = 0.0
            for (item in items) {
                for (p in item.points) {
                    val dx = p.x - c.x
                    val dy = p.y - c.y
                    val dz = p.z - c.z
                    maxD2 = max(maxD2, dx * dx + dy * dy + dz * dz)
                }
            }
            return CameraFit(center = c, radiusM = sqrt(maxD2))
        }
    }
}
