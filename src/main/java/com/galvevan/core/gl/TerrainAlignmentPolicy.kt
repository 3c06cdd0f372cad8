/*
 * Decides whether a terrain mesh needs horizontal fitting to a scene, and applies that fit to its
 * vertex positions. evaluate compares footprint span and centre against the scene bounds and
 * returns either null or a TerrainAlignment. scaleHorizontally consumes that alignment, so it only
 * makes sense after evaluate has returned non-null. No state is kept between calls.
 */
package com.galvevan.core.gl

import com.galvevan.core.domain.scene3d.SceneBounds
import kotlin.math.hypot
import kotlin.math.max

/**
 * Decides whether a terrain mesh overlays the scene, and how to fit it when it does not.
 * The policy is pure and stateless. Vertical size is never touched.
 */
object TerrainAlignmentPolicy {

    /**
     * A terrain span inside this multiple of the scene span is accepted untouched, in either
     * direction.
     */
    const val MAX_SPAN_RATIO = 5.0

    /**
     * Evaluates the terrain against the scene it would be shown over. Returns null when no
     * alignment is needed (no scene to compare against, non-finite or non-positive spans, or the
     * terrain already overlays the scene within tolerance) and a [TerrainAlignment] otherwise.
     *
     * A span relationship outside [MAX_SPAN_RATIO] scales; a terrain centre far from the scene
     * centre is reported but not scaled.
     */
    fun evaluate(mesh: TerrainMeshData, sceneBounds: SceneBounds?): TerrainAlignment? {
        if (sceneBounds == null) return null
        val terrainSpan = mesh.horizontalSpanM
        // Taking the larger side mirrors how terrainSpanM is described, so both spans compare like
        // for like.
        val sceneSpan = max(sceneBounds.widthM, sceneBounds.depthM)
        // Spans that are not finite or not positive cannot be compared.
        if (!terrainSpan.isFinite() || !sceneSpan.isFinite() || terrainSpan <= 0.0 || sceneSpan <= 0.0) return null

        // Example: a 2000 m terrain over a 100 m scene gives ratio 20, which is above 5, so the
        // scale becomes 100 / 2000 = 0.05.
        val ratio = terrainSpan / sceneSpan
        val terrainCenterX = (mesh.minX + mesh.maxX) / 2.0
        val terrainCenterZ = (mesh.minZ + mesh.maxZ) / 2.0
        val sceneCenterX = sceneBounds.center.x
        val sceneCenterZ = sceneBounds.center.z
        val centerOffset = hypot(terrainCenterX - sceneCenterX, terrainCenterZ - sceneCenterZ)

        // Accepted band is [0.2, 5] inclusive; a ratio of exactly 5 or 0.2 is not a mismatch.
        val spanMismatch = ratio > MAX_SPAN_RATIO || ratio < 1.0 / MAX_SPAN_RATIO
        // The centre tolerance grows with the scene: a 100 m scene allows an offset up to 500 m.
        val centerMismatch = centerOffset > MAX_SPAN_RATIO * sceneSpan
        if (!spanMismatch && !centerMismatch) return null

        // With only a centre mismatch the scale stays 1.0, so scales is false, yet
        // scaleHorizontally still moves the centre onto the scene centre.
        return TerrainAlignment(
            horizontalScale = if (spanMismatch) sceneSpan / terrainSpan else 1.0,
            terrainSpanM = terrainSpan,
            sceneSpanM = sceneSpan,
            ratio = ratio,
            terrainCenterX = terrainCenterX,
            terrainCenterZ = terrainCenterZ,
            sceneCenterX = sceneCenterX,
            sceneCenterZ = sceneCenterZ,
        )
    }

    /**
     * Scales the mesh's X/Z positions about the terrain centre and moves that centre onto the
     * scene centre, leaving Y untouched. Returns a new float array; the input is not mutated.
     */
    fun scaleHorizontally(mesh: TerrainMeshData, alignment: TerrainAlignment): FloatArray {
        val source = mesh.positions
        val scaled = source.copyOf()
        val s = alignment.horizontalScale
        var i = 0
        // Positions are read as x, y, z triples; a trailing partial triple fails the i + 2 check
        // and stays as copied, as does every Y.
        while (i + 2 < scaled.size) {
            // Example: x = 1000, terrain centre 500, scene centre 0, s = 0.05 gives 0 + 500 * 0.05
            // = 25.
            scaled[i] = (alignment.sceneCenterX + (source[i] - alignment.terrainCenterX) * s).toFloat()
            scaled[i + 2] = (alignment.sceneCenterZ + (source[i + 2] - alignment.terrainCenterZ) * s).toFloat()
            i += 3
        }
        return scaled
    }
}
