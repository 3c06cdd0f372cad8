package com.galvevan.core.device.scene3d

import com.galvevan.core.ar.api.OverlayItem
import com.galvevan.core.ar.api.OverlayLabel

/** scene → 渲染载荷（[OverlayItem] + [OverlayLabel]）。 */
data class OverlayMapping(
    val items: List<OverlayItem>,
    val labels: List<OverlayLabel>,
)
