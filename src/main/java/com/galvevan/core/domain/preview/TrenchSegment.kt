package com.galvevan.core.domain.preview

/** A single straight pipeline centerline run for trench layout (ground-plane endpoints). */
data class TrenchSegment(val id: String, val startX: Double, val startZ: Double, val endX: Double, val endZ: Double)
