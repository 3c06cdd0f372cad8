/*
 * Converts scene coordinates (x, z) to WGS84 and back, passing through integer plan millimetres
 * and the GeoBridge. Each companion factory builds an instance with a pair of lambdas that fix the
 * scene units and origin. The two lambdas must be inverses of each other up to millimetre
 * rounding. Non-finite coordinates are rejected in both directions, and the third bridge argument
 * is always 0.
 */
package com.galvevan.core.map

import com.galvevan.core.domain.geo.GeoBridge
import com.galvevan.core.domain.geo.GeoPoint
import kotlin.math.roundToLong

/**
 * SceneGeoFrame · 场景坐标系 ↔ 地理坐标系 桥接。
 *
 * 场景坐标经 [sceneToPlanMm] 换成 plan_mm，再由 [GeoBridge] 转 WGS84；反向同理。
 * 场景单位语义由各工厂策略决定（见 companion）。非有限输入/输出 ⇒ null。
 */
class SceneGeoFrame(
    private val bridge: GeoBridge,
    /** 场景坐标 → plan_mm 的换算（单位语义各策略各持，见工厂注释），逐轴 Long 量化。 */
    private val sceneToPlanMm: (xScene: Double, zScene: Double) -> Pair<Long, Long>,
    /** plan_mm → 场景坐标 的换算。 */
    private val planMmToScene: (xMm: Long, yMm: Long) -> Pair<Double, Double>,
) {
    /**
     * 场景坐标 → WGS84 经纬度。
     *
     * @param xScene 场景 x
     * @param zScene 场景 z
     * @return WGS84 [GeoPoint]；NaN/∞ 输入 ⇒ null。
     */
    fun sceneToWgs84(xScene: Double, zScene: Double): GeoPoint? {
        // These checks run before the lambda because roundToLong throws on NaN and clamps
        // infinities to the Long range, which would produce a false position.
        if (xScene.isInfinite() || xScene.isNaN()) return null
        if (zScene.isInfinite() || zScene.isNaN()) return null
        val (xMm, yMm) = sceneToPlanMm(xScene, zScene)
        return bridge.planToWgs84(xMm, yMm, 0L)
    }

    /**
     * WGS84 经纬度 → 场景坐标（[sceneToWgs84] 的逆）。
     *
     * @return (xScene, zScene)；投影失败或结果非有限 ⇒ null。
     */
    fun wgs84ToScene(latDeg: Double, lonDeg: Double): Pair<Double, Double>? {
        // A null from the bridge means the point could not be projected.
        val plan = bridge.wgs84ToPlan(latDeg, lonDeg, 0.0) ?: return null
        val (xScene, zScene) = planMmToScene(plan.xMm, plan.yMm)
        // This guards against a constructor-supplied lambda that produces non-finite values.
        if (xScene.isInfinite() || xScene.isNaN() || zScene.isInfinite() || zScene.isNaN()) return null
        return xScene to zScene
    }

    /** 场景原点 (0,0) 对应的 WGS84 点。 */
    fun origin(): GeoPoint? = sceneToWgs84(0.0, 0.0)

    /**
     * For absoluteMeters, scene (2.5, 3.0) becomes plan (2500, −3000), and that plan point maps
     * back to (2.5, 3.0). roundToLong drops anything below a millimetre, so a round trip is exact
     * only to 1 mm.
     */
    companion object {
        // ── 单位换算策略工厂 ─────────
        //   planMm           : 场景坐标即 plan_mm（取整到毫米）
        //   absoluteMeters   : 场景米 = 绝对 plan_mm / 1000，z 轴取反
        //   offsetMeters     : 场景米，相对锚点经纬度投影所得 plan_mm
        //   localMeters      : 场景米，相对给定原点 plan_mm
        //   topology         : 以固定基准点为锚的 offsetMeters

        /** planMm · 场景坐标即 plan_mm（四舍五入到毫米）。 */
        fun planMm(bridge: GeoBridge): SceneGeoFrame = SceneGeoFrame(
            bridge = bridge,
            sceneToPlanMm = { xScene, zScene ->
                xScene.roundToLong() to zScene.roundToLong()
            },
            planMmToScene = { xMm, yMm ->
                xMm.toDouble() to yMm.toDouble()
            },
        )

        /**
         * absoluteMeters · 场景单位 = 米（1 米 = 1000 plan_mm），相对 plan_mm 原点。
         * 南北取反：东+ → +x，北+ → −z。
         */
        fun absoluteMeters(bridge: GeoBridge): SceneGeoFrame = SceneGeoFrame(
            bridge = bridge,
            sceneToPlanMm = { xScene, zScene ->
                (xScene * 1000.0).roundToLong() to (-zScene * 1000.0).roundToLong()
            },
            planMmToScene = { xMm, yMm ->
                (xMm / 1000.0) to (-yMm / 1000.0)
            },
        )

        /**
         * offsetMeters · 场景米，相对锚点经纬度投影所得 plan_mm（东+ → +x，北+ → −z）。
         *
         * @throws IllegalArgumentException 锚点投影失败。
         */
        fun offsetMeters(bridge: GeoBridge, anchorLatDeg: Double, anchorLonDeg: Double): SceneGeoFrame {
            // The anchor is projected once, when the factory runs, and both lambdas capture its
            // millimetre coordinates. If projection fails, the factory throws instead of returning
            // a frame.
            val anchor = bridge.wgs84ToPlan(anchorLatDeg, anchorLonDeg, 0.0)
                ?: throw IllegalArgumentException("场景基准点投影失败：$anchorLatDeg,$anchorLonDeg")
            val baseXmm = anchor.xMm
            val baseYmm = anchor.yMm
            // With anchor plan (1000000, 2000000), scene (2.5, −4.0) becomes plan (1002500,
            // 2004000), and that plan point maps back to (2.5, −4.0).
            return SceneGeoFrame(
                bridge = bridge,
                sceneToPlanMm = { xScene, zScene ->
                    (baseXmm + (xScene * 1000.0).roundToLong()) to
                        (baseYmm - (zScene * 1000.0).roundToLong())
                },
                planMmToScene = { xMm, yMm ->
                    (xMm - baseXmm) / 1000.0 to (baseYmm - yMm) / 1000.0
                },
            )
        }

        /** topology · 以固定基准点为锚的 [offsetMeters]。 */
        fun topology(bridge: GeoBridge): SceneGeoFrame =
            offsetMeters(bridge, 35.581667, 109.254444)

        /**
         * localMeters · 场景米，相对原点 (originEastMm, originNorthMm)（plan_mm 绝对毫米）：
         * xScene = (east − originEast)/1000 · zScene = (originNorth − north)/1000（北+ → −z）。
         */
        fun localMeters(
            bridge: GeoBridge,
            originEastMm: Long,
            originNorthMm: Long,
        ): SceneGeoFrame = SceneGeoFrame(
            bridge = bridge,
            sceneToPlanMm = { xScene, zScene ->
                (originEastMm + (xScene * 1000.0).roundToLong()) to
                    (originNorthMm - (zScene * 1000.0).roundToLong())
            },
            planMmToScene = { xMm, yMm ->
                ((xMm - originEastMm) / 1000.0) to
                    ((originNorthMm - yMm) / 1000.0)
            },
        )
    }
}
