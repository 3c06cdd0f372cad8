package com.galvevan.core.data.sync

/** Coarse sync stage. */
enum class SyncPhase { IDLE, UPLOADING_INSPECTIONS, UPLOADING_MODELING, PULLING, DONE }
