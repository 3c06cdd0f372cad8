/*
 * Lists the four shape kinds a SceneItem can take.
 */
package com.galvevan.core.domain.scene3d

import kotlinx.serialization.Serializable

@Serializable
enum class SceneKind { TUBE, PIN, BOX, SPHERE }
