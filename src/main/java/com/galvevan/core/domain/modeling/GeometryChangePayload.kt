/*
 * Captures an alignment's vertex list before and after a geometry mutation as a serializable
 * payload. `of` turns each PlanPoint list into a GeometrySnapshot through the private snapshot
 * helper, and `builder` wraps `of` and encodes the result to a JSON string.
 */
package com.galvevan.core.domain.modeling

import com.galvevan.core.domain.geo.PlanPoint
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Geometry-change payload. It stores a full snapshot of the alignment's vertex list
 * ([GeometrySnapshot]) before and after the mutation.
 */
@Serializable
data class GeometryChangePayload(
    val format: String = FORMAT,
    val version: Int = VERSION,
    /** Geometry **before** the mutation; may be null. */
    val before: GeometrySnapshot? = null,
    /** Geometry **after** the mutation. */
    val after: GeometrySnapshot,
) {
    /**
     * Each point becomes one row of Longs from ModelingGeometry.toRows, and pointCount is the size
     * of the input list.
     */
    @Serializable
    data class GeometrySnapshot(
        val pointCount: Int,
        val points: List<List<Long>>,
    )

    companion object {
        const val FORMAT = "geometry-change-v1"
        const val VERSION = 1

        private val defaultJson = Json {
            prettyPrint = true
            // Without encodeDefaults, format, version and a null before would be left out of the
            // output, since they match constructor defaults; with it they are always written.
            encodeDefaults = true
        }

        /**
         * Build a payload by capturing the before/after vertex lists. `before`
         * is nullable; when it is null the payload carries no `before` snapshot.
         */
        fun of(
            before: List<PlanPoint>?,
            after: List<PlanPoint>,
        ): GeometryChangePayload = GeometryChangePayload(
            before = before?.let(::snapshot),
            after = snapshot(after),
        )

        /**
         * Serialize the payload built by [of] with [encoder] (defaults to [defaultJson]).
         */
        fun builder(
            before: List<PlanPoint>?,
            after: List<PlanPoint>,
            encoder: Json = defaultJson,
        ): String = encoder.encodeToString(serializer(), of(before, after))

        private fun snapshot(points: List<PlanPoint>): GeometrySnapshot =
            GeometrySnapshot(pointCount = points.size, points = ModelingGeometry.toRows(points))
    }
}
