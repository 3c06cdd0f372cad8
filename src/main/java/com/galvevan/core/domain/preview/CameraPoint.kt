/*
 * A point in camera space: components along the camera's right, up and forward axes, in metres.
 */
package com.galvevan.core.domain.preview

/** 相机坐标点（right / up / forward 分量，米）；z 为前向深度。 */
internal data class CameraPoint(val x: Double, val y: Double, val z: Double)
