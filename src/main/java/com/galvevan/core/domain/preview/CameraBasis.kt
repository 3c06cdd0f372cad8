package com.galvevan.core.domain.preview

import com.galvevan.core.domain.scene3d.SceneSpan3

/** 实时 AR 相机基底 — 眼位与前/右/上方向，纯数据。 */
data class CameraBasis(
    val eye: SceneSpan3,
    val forward: SceneSpan3,
    val right: SceneSpan3,
    val up: SceneSpan3,
)
