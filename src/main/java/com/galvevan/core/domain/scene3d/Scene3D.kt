package com.galvevan.core.domain.scene3d

/**
 * Входная модель рендера в 3D режиме Сцены.
 */
data class Scene3D(
    val items: List<SceneItem>,
    val layerGroups: List<LayerGroup>,
    val boundsM: SceneBounds,
    val cameraFit: CameraFit,
    val ground: SceneGround,
    val qualityFlags: List<String> = emptyList(),
    val outliers: List<OutlierRef> = emptyList(),
    /** Тот же диапазон, но по robust-percentile (без далёких outliers). */
    val robustBoundsM: SceneBounds = boundsM,
    val robustCameraFit: CameraFit = cameraFit,
)
