package com.galvevan.core.domain.scene3d

/**
 * 地理原点。
 *
 * @property eastM 原点东向坐标（米）
 * @property northM 原点北向坐标（米）
 * @property verticalDatumM 竖向基准高程（米）；null=未声明
 */
data class GeoOrigin(
    val eastM: Double,
    val northM: Double,
    val verticalDatumM: Double? = null,
)
