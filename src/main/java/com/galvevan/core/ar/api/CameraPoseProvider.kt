/*
 * Gives the camera pose and the view and projection matrices. projectWorldToScreen returns a
 * nullable result, so callers must handle points that have no screen position.
 */
package com.galvevan.core.ar.api

import com.galvevan.core.common.math.Pose
import com.galvevan.core.common.math.Vec2
import com.galvevan.core.common.math.Vec3

interface CameraPoseProvider {
    fun currentPose(): Pose?
    fun projectionMatrix(near: Float, far: Float): FloatArray?
    fun viewMatrix(): FloatArray?
    fun projectWorldToScreen(point: Vec3): Vec2?
}
