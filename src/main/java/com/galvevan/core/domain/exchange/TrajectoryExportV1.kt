/*
 * Describes the serialized shape of one exported trajectory: a header with format tag, version,
 * export time and simplification tolerance, then the trajectory record, its full and simplified
 * point lists, and a summary. Nested DTOs hold each part, and list fields default to empty so that
 * a payload without them still decodes.
 */
package com.galvevan.core.domain.exchange

import kotlinx.serialization.Serializable

@Serializable
data class TrajectoryExportV1(
    val format: String = FORMAT,
    val version: Int = VERSION,
    val exportedAt: String,
    val appVersion: String? = null,
    val simplifyToleranceM: Double,
    val trajectory: TrajectoryDto,
    val points: List<PointDto> = emptyList(),
    val simplifiedPoints: List<PointDto> = emptyList(),
    val summary: SummaryDto,
) {
    companion object {
        const val FORMAT = "trajectory-export-v1"
        const val VERSION = 1
        /**
         * Fallback for simplifyToleranceM, which has no constructor default and must always be
         * supplied.
         */
        const val DEFAULT_SIMPLIFY_TOLERANCE_M = 0.15
    }

    @Serializable
    data class TrajectoryDto(
        val id: String,
        val startedAt: Long,
        val endedAt: Long? = null,
        val origin: OriginDto? = null,
    )

    @Serializable
    data class OriginDto(
        val lat: Double,
        val lon: Double,
        val alt: Double? = null,
    )

    /**
     * Local east/north/up metres are required; geographic coordinates and heading may be null.
     */
    @Serializable
    data class PointDto(
        val timestampMs: Long,
        val eastM: Double,
        val northM: Double,
        val upM: Double,
        val latDeg: Double? = null,
        val lonDeg: Double? = null,
        val altM: Double? = null,
        val quality: String,
        val headingDeg: Double? = null,
    )

    @Serializable
    data class SummaryDto(
        val pointCount: Int,
        val durationMs: Long,
        val lengthM: Double,
        val maxGapM: Double,
        val bbox: BboxDto? = null,
    )

    /**
     * Spans only the east/north plane, with no vertical bounds.
     */
    @Serializable
    data class BboxDto(
        val minEastM: Double,
        val minNorthM: Double,
        val maxEastM: Double,
        val maxNorthM: Double,
    )
}
