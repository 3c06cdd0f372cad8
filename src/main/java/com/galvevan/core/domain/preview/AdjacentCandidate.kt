package com.galvevan.core.domain.preview

/** 邻近候选：距离、名称与原始序号。 */
internal data class AdjacentCandidate(val distance: Double, val name: String?, val index: Int)
