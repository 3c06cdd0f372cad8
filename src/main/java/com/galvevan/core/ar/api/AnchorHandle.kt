/*
 * Bundles an anchor's id, AnchorKind and Pose; data-class equality compares all three.
 */
package com.galvevan.core.ar.api

import com.galvevan.core.common.math.Pose

data class AnchorHandle(
    val id: String,
    val kind: AnchorKind,
    val pose: Pose,
)
