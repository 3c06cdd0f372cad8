/*
 * Turns a Scene3D into render data. Each SceneItem becomes an OverlayItem with its kind folded and
 * its coordinates and radius converted to Float. Each item with at least one point also yields an
 * OverlayLabel at its vertex mean. map runs both conversions over the same item list, so labels
 * keep scene order but can be fewer than items.
 */
package com.galvevan.core.device.scene3d

import com.galvevan.core.ar.api.OverlayItem
import com.galvevan.core.ar.api.OverlayKind
import com.galvevan.core.ar.api.OverlayLabel
import com.galvevan.core.common.math.Vec3
import com.galvevan.core.domain.scene3d.Scene3D
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind

/**
 * [SceneItem] → [OverlayItem] / [OverlayLabel] — 把 scene3d 的语义结构适配成渲染层消费的数据。
 */
object OverlayMapper {

    /** 把 scene 里的几何类别画成 [OverlayKind]：TUBE→管线、PIN→标注、其余→标点。 */
    fun kindOf(kind: SceneKind): OverlayKind = when (kind) {
        SceneKind.TUBE -> OverlayKind.TUBE
        SceneKind.PIN -> OverlayKind.PIN
        // Box and sphere both become MARKER, so the overlay cannot tell them apart; the when has
        // no else, so a new SceneKind fails to compile until it is mapped here.
        SceneKind.BOX, SceneKind.SPHERE -> OverlayKind.MARKER
    }

    fun toOverlay(item: SceneItem): OverlayItem =
        OverlayItem(
            item.id,
            kindOf(item.kind),
            item.points.map { Vec3(it.x.toFloat(), it.y.toFloat(), it.z.toFloat()) },
            item.radiusM.toFloat(),
            item.colorArgb,
            item.closure,
        )

    /** 标签位置 = 该对象各顶点算术平均；无顶点返回 null。文字优先节点名，退段名再退 id。 */
    fun labelOf(item: SceneItem): OverlayLabel? {
        if (item.points.isEmpty()) return null
        var sx = 0.0
        var sy = 0.0
        var sz = 0.0
        for (p in item.points) {
            sx += p.x
            sy += p.y
            sz += p.z
        }
        val n = item.points.size
        // Sums stay Double and are divided once before the Float conversion; points (0,0,0) and
        // (2,4,6) give sums (2,4,6), n 2, and a label at (1,2,3).
        val at = Vec3((sx / n).toFloat(), (sy / n).toFloat(), (sz / n).toFloat())
        val text = item.meta?.nodeName ?: item.meta?.segmentName ?: item.id
        return OverlayLabel(item.id, text, at)
    }

    fun map(scene: Scene3D): OverlayMapping =
        OverlayMapping(
            items = scene.items.map { toOverlay(it) },
            labels = scene.items.mapNotNull { labelOf(it) },
        )
}
