/*
 * Web Mercator ground resolution: with 256 px tiles a pixel at zoom z covers
 * 156543.03 m · cos(lat) / 2^z on the ground.
 */
package com.galvevan.core.map

import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.log2

/** Web Mercator（EPSG:3857）地面分辨率换算。纯 JVM。 */
object WebMercator {
    /** zoom 0、赤道处每像素对应的地面米数（256 px 瓦片）。 */
    const val METERS_PER_PX_Z0: Double = 156543.03392804097

    /**
     * 屏幕每米 [pxPerMeter] 像素时，瓦片像素不被放大的最小 zoom（0..22）。
     * 非正或非数的像素密度取 0。
     */
    fun zoomForPxPerMeter(latDeg: Double, pxPerMeter: Double): Int {
        if (!(pxPerMeter > 0.0)) return 0
        val z = log2(METERS_PER_PX_Z0 * cos(Math.toRadians(latDeg)) * pxPerMeter)
        return if (z.isNaN()) 0 else ceil(z).toInt().coerceIn(0, 22)
    }
}
