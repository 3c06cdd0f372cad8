/*
 * Wraps a Scene3D with optional geographic anchoring and derives from it spans, merged
 * scene-and-terrain bounds, a camera fit, terrain ground heights and text reports. Every derived
 * property is recomputed from the constructor values on each access, and the class holds no
 * mutable state. Terrain lookups go from origin-relative metres to plane millimetres, then through
 * the bridge to WGS84, then into the terrain grid, and finally through VerticalScale. diagnostic
 * and summary read the same derived values and print them with fixed, locale-independent number
 * formats.
 */
package com.galvevan.core.domain.scene3d

import com.galvevan.core.domain.geo.GeoBridge
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * Terrain-on-geo scene composition result with fallback handling.
 *
 * Holds the pure scene plus its geographic origin, target lat/lon bbox, and terrain
 * fallback state.
 *
 * If [origin] is null the scene is a flat fallback and [fallbackReason] explains why. If
 * [origin] is non-null the scene is in geographic space and [terrainGrid] carries the
 * terrain heightmap, if one was loaded.
 *
 * For debugging, see the [diagnostic] and [summary] methods.
 *
 * @property scene The pure 3D scene with origin-relative coordinates
 * @property origin Geographic anchor of the scene, or null for flat fallback
 * @property geoBounds Target terrain bbox, or null
 * @property terrainBoundsM Loaded heightmap extent and elevation range in scene meters, or null
 * @property fallbackReason Why the scene fell back, or null
 * @property fallbackDetail Optional detail for diagnostics, or null
 * @property terrainGrid The terrain heightmap, or null
 * @property bridge Geo-reference bridge for coordinate conversion, or null
 */
class GeoScene(
    val scene: Scene3D,
    val origin: GeoOrigin?,
    val geoBounds: GeoLatLonBounds?,
    val terrainBoundsM: SceneBounds?,
    val terrainMinElevationM: Double?,
    val terrainMaxElevationM: Double?,
    val fallbackReason: String?,
    val fallbackDetail: String? = null,
    private val terrainGrid: TerrainGrid? = null,
    private val bridge: GeoBridge? = null,
) {
    /**
     * True if the scene is geo-anchored (origin set).
     */
    val isGeo: Boolean get() = origin != null

    /**
     * True when the scene is the flat fallback (no origin).
     */
    val fallbackFlat: Boolean get() = origin == null

    // -------- Vertical Geometry --------

    /**
     * The vertical datum: the elevation at origin-relative y=0.
     *
     * If origin or its datum is null, this is 0.
     */
    val verticalDatumM: Double get() = origin?.verticalDatumM ?: 0.0

    /**
     * Scene span (robust footprint extent): max(robustBoundsM.widthM, robustBoundsM.depthM).
     *
     * Reported separately from the terrain span.
     */
    val sceneSpanM: Double get() =
        max(scene.robustBoundsM.widthM, scene.robustBoundsM.depthM)

    /**
     * Terrain span: max(terrainBoundsM.widthM, terrainBoundsM.depthM), or 0 without terrain.
     */
    val terrainSpanM: Double get() =
        terrainBoundsM?.let { max(it.widthM, it.depthM) } ?: 0.0

    /**
     * Terrain-to-scene span ratio: terrainSpanM / sceneSpanM, or 0 if the scene span is
     * not finite or not positive.
     */
    val terrainToSceneSpanRatio: Double get() {
        // A zero, NaN or infinite scene span gives 0 instead of Infinity or NaN; for example, a
        // terrain span of 2000 over a scene span of 500 gives 4.0.
        val scene = sceneSpanM
        return if (scene.isFinite() && scene > 0.0) terrainSpanM / scene else 0.0
    }

    // -------- Merged Bounds --------

    /**
     * Merged bounds union: robustBoundsM (pipeline footprint) extended by terrainBoundsM
     * (heightmap extent).
     *
     * Without terrain (terrainBoundsM null), this equals robustBoundsM exactly.
     */
    val mergedBoundsM: SceneBounds get() {
        // Without terrain, the robust bounds are returned unchanged, so the merged bounds and the
        // camera fit follow the pipeline footprint alone.
        val terrain = terrainBoundsM ?: return scene.robustBoundsM
        val robust = scene.robustBoundsM
        // Takes the componentwise union: robust x [-10, 40] with terrain x [-500, 500] gives x
        // [-500, 500], and the same rule applies to y and z.
        return SceneBounds(
            minX = min(robust.minX, terrain.minX),
            minY = min(robust.minY, terrain.minY),
            minZ = min(robust.minZ, terrain.minZ),
            maxX = max(robust.maxX, terrain.maxX),
            maxY = max(robust.maxY, terrain.maxY),
            maxZ = max(robust.maxZ, terrain.maxZ),
        )
    }

    /**
     * Camera fit derived from merged bounds.
     *
     * center = merged center, distance = bounding sphere radius about that center.
     */
    val mergedCameraFit: CameraFit get() {
        // Read once into a local, because each access to mergedBoundsM builds a new box, and the
        // center and the extents must come from the same one.
        val bounds = mergedBoundsM
        val center = bounds.center
        // Max distance from center to a box vertex
        val dx = max(abs(bounds.maxX - center.x), abs(bounds.minX - center.x))
        // Each axis value is the half extent of the box, for example 50, 10 and 30 for a 100 by 20
        // by 60 box.
        val dy = max(abs(bounds.maxY - center.y), abs(bounds.minY - center.y))
        val dz = max(abs(bounds.maxZ - center.z), abs(bounds.minZ - center.z))
        // The distance is half the box diagonal; for the 100 by 20 by 60 example it is sqrt(2500 +
        // 100 + 900), about 59.16.
        return CameraFit(
            center = center,
            radiusM = sqrt(dx * dx + dy * dy + dz * dz),
        )
    }

    /**
     * Terrain ground height in scene space at the given origin-relative position, or null
     * when there is no origin, terrain, bridge or elevation sample there.
     */
    fun terrainYAt(
        xLocalM: Double,
        zLocalM: Double,
        verticalScale: Double = 1.0,
    ): Double? {
        // If the origin, the grid or the bridge is missing, the method returns null before any
        // conversion is tried.
        val o = origin ?: return null
        val grid = terrainGrid ?: return null
        val bridge = bridge ?: return null
        // Non-finite input must be rejected here, because roundToLong throws on NaN.
        if (!xLocalM.isFinite() || !zLocalM.isFinite()) return null

        // Plane coordinates in millimetres; scene z grows southwards
        val eastMM = ((o.eastM + xLocalM) * 1000.0).roundToLong()
        // Subtracted because scene z points south, so z = 10 moves the sample 10 m south of the
        // origin.
        val northMM = ((o.northM - zLocalM) * 1000.0).roundToLong()
        // A failed plane-to-WGS84 conversion or an empty grid cell both end in null rather than a
        // guessed height.
        val latLon = bridge.planToWgs84(eastMM, northMM, 0L) ?: return null
        val elevationM = grid.elevationAt(latLon.latDeg, latLon.lonDeg) ?: return null
        // Turns the absolute elevation into scene y using the same datum that verticalDatumM
        // reports, so the result lines up with the rest of the scene.
        return VerticalScale.groundY(
            elevationM = elevationM,
            datumM = verticalDatumM,
            scale = verticalScale,
        )
    }

    /**
     * Render a diagnostic string reporting fallback status and geo measurements.
     */
    fun diagnostic(): String = buildString {
        append("geo scene: ")
        // The origin can be smart-cast in the else branch because it is a val.
        if (origin == null) {
            // Flat fallback: report reason
            append("fallbackFlat=true reason=$fallbackReason")
            if (fallbackDetail != null) {
                append(" detail=$fallbackDetail")
            }
            append(" pipelineSpan=${sceneSpanM.formatOneDecimal()}m ")
            append("pipelineY=[${scene.robustBoundsM.minY.formatOneDecimal()}," +
                "${scene.robustBoundsM.maxY.formatOneDecimal()}]")
        } else {
            // Geo-anchored scene
            append("origin=(${origin.eastM.formatThreeDecimal()}," +
                "${origin.northM.formatThreeDecimal()})m ")
            // originLatLon is written only when a bridge exists and the conversion succeeds;
            // otherwise the field is left out of the output.
            if (bridge != null) {
                val originLatLon = bridge.planToWgs84(
                    (origin.eastM * 1000.0).roundToLong(),
                    (origin.northM * 1000.0).roundToLong(),
                    0L,
                )
                if (originLatLon != null) {
                    append("originLatLon=(${originLatLon.latDeg.formatSixDecimal()}," +
                        "${originLatLon.lonDeg.formatSixDecimal()}) ")
                }
            }
            // A null datum prints as 0.000, which matches the 0 fallback in verticalDatumM.
            append("datum=${origin.verticalDatumM?.formatThreeDecimal() ?: "0.000"}m ")
            if (geoBounds != null) {
                append("bbox=lat[${geoBounds.southDeg.formatSixDecimal()}," +
                    "${geoBounds.northDeg.formatSixDecimal()}] " +
                    "lon[${geoBounds.westDeg.formatSixDecimal()}," +
                    "${geoBounds.eastDeg.formatSixDecimal()}] ")
            }
            append("pipelineSpan=${sceneSpanM.formatOneDecimal()}m ")
            append("terrainSpan=${terrainSpanM.formatOneDecimal()}m ")
            append("ratio=${terrainToSceneSpanRatio.formatThreeDecimal()} ")
            append("pipelineY=[${scene.robustBoundsM.minY.formatOneDecimal()}," +
                "${scene.robustBoundsM.maxY.formatOneDecimal()}] ")
            // terrainY shows the heightmap extent in scene metres, while terrainElev further on
            // shows raw elevations.
            if (terrainBoundsM != null) {
                append("terrainY=[${terrainBoundsM.minY.formatOneDecimal()}," +
                    "${terrainBoundsM.maxY.formatOneDecimal()}] ")
            }
            // Missing elevations print as 0.0, so in this text they look the same as a real zero.
            append("terrainElev=[${terrainMinElevationM?.formatOneDecimal() ?: "0.0"}," +
                "${terrainMaxElevationM?.formatOneDecimal() ?: "0.0"}]")
        }
    }

    /**
     * Render a concise summary: item counts, spans, ratio and the origin's lat/lon if known.
     */
    fun summary(): String {
        // Only TUBE and PIN items are counted, so items of any other kind are left out of
        // totalItems.
        val tubeCount = scene.items.count { it.kind == SceneKind.TUBE }
        val pinCount = scene.items.count { it.kind == SceneKind.PIN }
        val totalItems = tubeCount + pinCount

        // The suffix is empty when the origin, the bridge or the conversion is missing, so the
        // summary then ends at the ratio.
        val lat_lon_str = origin?.let {
            bridge?.planToWgs84(
                (it.eastM * 1000.0).roundToLong(),
                (it.northM * 1000.0).roundToLong(),
                0L,
            )
        }?.let { " origin=(${it.latDeg.formatSixDecimal()},${it.lonDeg.formatSixDecimal()})" } ?: ""

        return buildString {
            append("geo scene: items=$totalItems tubes=$tubeCount pins=$pinCount ")
            append("pipelineSpan=${sceneSpanM.formatOneDecimal()}m ")
            append("terrainSpan=${terrainSpanM.formatOneDecimal()}m ")
            append("ratio=${terrainToSceneSpanRatio.formatThreeDecimal()}")
            append(lat_lon_str)
        }
    }

    companion object {
        /**
         * Reason text for the flat fallback with no geo data, in the form that diagnostic prints
         * after reason=.
         */
        const val REASON_FALLBACK = "no geo data: fallback flat"

        /**
         * Locale.ROOT keeps the decimal separator as '.' whatever the default locale is, so the
         * diagnostic output stays stable across devices.
         */
        private fun Double.formatOneDecimal() = "%.1f".format(Locale.ROOT, this)
        private fun Double.formatThreeDecimal() = "%.3f".format(Locale.ROOT, this)
        private fun Double.formatSixDecimal() = "%.6f".format(Locale.ROOT, this)
    }
}
