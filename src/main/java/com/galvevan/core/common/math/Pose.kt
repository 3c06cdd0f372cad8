/*
 * Holds a serializable rigid transform that maps points by rotating then translating, and chains
 * transforms while renormalizing the combined rotation.
 */
package com.galvevan.core.common.math

import kotlinx.serialization.Serializable

/** Rigid transform: position + rotation. */
@Serializable
data class Pose(val position: Vec3, val rotation: Quaternion = Quaternion.IDENTITY) {
    fun transformPoint(point: Vec3): Vec3 = position + rotation.rotate(point)

    /** Compose this ∘ inner. */
    fun compose(inner: Pose): Pose =
        Pose(transformPoint(inner.position), (rotation * inner.rotation).normalized())
}
