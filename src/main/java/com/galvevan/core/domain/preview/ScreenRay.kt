package com.galvevan.core.domain.preview

import com.galvevan.core.domain.scene3d.SceneSpan3

/** A world-space ray of sight: its origin and direction. */
data class ScreenRay(val origin: SceneSpan3, val direction: SceneSpan3)
