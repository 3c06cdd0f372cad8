/*
 * Holds the merged SceneSegmentInput list plus an integer count named replaced.
 */
package com.galvevan.core.domain.scene3d

data class MergeResult(val segments: List<SceneSegmentInput>, val replaced: Int)
