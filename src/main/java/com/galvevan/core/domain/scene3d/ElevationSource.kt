package com.galvevan.core.domain.scene3d

/**
 * 管道点海拔取样的来源。
 */
enum class ElevationSource {
    /** 来自数据中的有效采样。 */
    DATA,
    /** 线段端点海拔均值。 */
    SEGMENT_ENDPOINT_MEAN,
    /** 高程全局中位（[ElevationModel.globalMedianM]）。 */
    GLOBAL_MEDIAN,
    /** 取最近线段的高程。 */
    NEAREST_SEGMENT,
}
