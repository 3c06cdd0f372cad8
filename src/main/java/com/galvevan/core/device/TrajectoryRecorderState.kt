package com.galvevan.core.device

/** Observable state of a [TrajectoryRecorder]. */
data class TrajectoryRecorderState(
    val running: Boolean = false,
    val pointCount: Int = 0,
    val lastAtMs: Long? = null,
    val truncated: Boolean = false,
)
