/*
 * Writes polylines edited in a local room back onto scene segments matched by trimmed name.
 * isLocallyEdited selects edited room segments, geometryMeters converts and validates their
 * millimetre polylines, and mergeEditedGeometry maps names to geometry before copying matching
 * assets with only geometryM replaced.
 */
package com.galvevan.core.domain.scene3d

import com.galvevan.core.domain.entity.GeometrySource
import com.galvevan.core.domain.entity.PipelineSegment
import kotlin.math.hypot

/*
 * Lokal odada düzenlenen segment şekillerini (plan polyline) sahne varlık segmentlerine geri yazar.
 * [mergeEditedGeometry] saftır.
 */

/** Birleştirilecek bir şeklin metre cinsinden en kısa toplam uzunluğu. */
const val MERGE_MIN_SEGMENT_LENGTH_M = 0.05

/** Editör bu segmenti değiştirdi mi? (saf: importedAt/updatedAt/revizyon/syncBase/geometrySource sinyalleri) */
private fun isLocallyEdited(segment: PipelineSegment): Boolean {
    /**
     * A segment counts as edited if it was never imported, was updated after import, carries any
     * revision or sync base, or has a geometry source other than IMPORT.
     */
    val imported = segment.importedAt
    return imported == null ||
        segment.updatedAt > imported ||
        segment.syncBaseRevision > 0 ||
        segment.revision > 0 ||
        segment.geometrySource != GeometrySource.IMPORT
}

/**
 * [PipelineSegment.planPolyline] (mm) → metre çiftleri. Kısa/bozuksa null.
 */
private fun geometryMeters(segment: PipelineSegment): List<Pair<Double, Double>>? {
    val poly = segment.planPolyline
    if (poly.size < 2) return null
    if (poly.any { it.size < 2 }) return null
    // Only the first two coordinates of each point are used, divided by 1000, so [1500, -200]
    // becomes (1.5, -0.2).
    val meters = poly.map { p -> p[0] / 1000.0 to p[1] / 1000.0 }
    if (meters.any { (x, z) -> x.isInfinite() || x.isNaN() || z.isInfinite() || z.isNaN() }) return null
    var len = 0.0
    for (i in 0 until meters.size - 1) {
        len += hypot(meters[i + 1].first - meters[i].first, meters[i + 1].second - meters[i].second)
    }
    // Example: points (0, 0) and (0.03, 0.04) give a length of 0.05 m, which just passes the
    // threshold.
    return if (len >= MERGE_MIN_SEGMENT_LENGTH_M) meters else null
}

/**
 * [assetSegments]'e, [roomSegments] (lokal) şekillerini ad eşleşmesiyle geri yazar.
 * Düzenlenmemiş veya bozuk şekiller sessizce atlanır. Segment editör sayacına (revizyon vb.)
 * DOKUNULMAZ; yalnız `geometryM` alanı yer değiştirir.
 */
fun mergeEditedGeometry(
    assetSegments: List<SceneSegmentInput>,
    roomSegments: List<PipelineSegment>,
): MergeResult {
    if (assetSegments.isEmpty() || roomSegments.isEmpty()) {
        return MergeResult(assetSegments, 0)
    }
    val assetNames = assetSegments.mapTo(HashSet()) { it.name.trim() }

    val byName = HashMap<String, List<Pair<Double, Double>>>()
    for (room in roomSegments) {
        if (!isLocallyEdited(room)) continue
        val name = room.name.trim()
        // The first qualifying room segment for a name wins, and later duplicates are skipped.
        if (name.isEmpty() || name !in assetNames || name in byName) continue
        val geom = geometryMeters(room) ?: continue
        byName[name] = geom
    }
    if (byName.isEmpty()) return MergeResult(assetSegments, 0)

    var merged = 0
    val out = assetSegments.map { seg ->
        val g = byName[seg.name.trim()]
        if (g != null) {
            // replaced counts asset segments, so two assets sharing one trimmed name both get
            // the same geometry and add two.
            merged++
            seg.copy(polylineM = g)
        } else {
            seg
        }
    }
    return MergeResult(out, merged)
}
