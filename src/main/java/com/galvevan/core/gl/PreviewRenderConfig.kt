/*
 * Immutable settings for the GL preview canvas. These are layer visibility flags, the ground
 * surface mode, entity opacity and vertical exaggeration. Defaults show every layer on DEM terrain
 * at full opacity and 1× scale. Changes are made by copying the data class.
 */
package com.galvevan.core.gl

/**
 * GL 画布渲染样式 + 场景级设置：
 *
 *  - 地面、底图、离线瓦片、投影、埋深光带各层显隐与地面形态；
 *  - 实体透明度；
 *  - 纵向夸张（verticalScale，可选值见 [VERTICAL_SCALES]）。
 */
data class PreviewRenderConfig(
    /** 地面（基础层）是否显示。 */
    val groundVisible: Boolean = true,
    /** 在线底图 / DEM 是否显示。 */
    val groundBasemapVisible: Boolean = true,
    /** 地面形态模式，见 [GroundSurfaceMode]。 */
    val groundSurface: GroundSurfaceMode = GroundSurfaceMode.TERRAIN_DEM,
    /** 离线瓦片是否显示。 */
    val offlineTilesVisible: Boolean = true,
    /** 投影资源是否显示。 */
    val projectionVisible: Boolean = true,
    /** 埋深光带是否显示。 */
    val depthBandsVisible: Boolean = true,
    /** 实体透明度（参考范围 [MIN_OPACITY, MAX_OPACITY]）。 */
    val opacity: Float = 1.0f,
    /** 纵向夸张倍率，1× / 5× / 50×。 */
    val verticalScale: Double = 1.0,
) {
    /**
     * The constructor does not apply these constants; they are reference values for callers.
     */
    companion object {
        /**
         * The default verticalScale of 1.0 is the first entry.
         */
        val VERTICAL_SCALES: List<Double> = listOf(1.0, 5.0, 50.0)

        /** 透明度下限。 */
        const val MIN_OPACITY: Float = 0.3f
        /**
         * Together with MIN_OPACITY, this bounds the opacity range from 0.3 to fully opaque.
         */
        const val MAX_OPACITY: Float = 1.0f
    }
}
