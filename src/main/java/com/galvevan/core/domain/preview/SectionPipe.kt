package com.galvevan.core.domain.preview

/** One pipe in a vertical cross-section: where it sits and how big it is. */
data class SectionPipe(val name: String, val offsetM: Double, val depthM: Double, val diameterMm: Int?) {
    /** Drawn radius in metres; defaults to a small 100 mm when no diameter is recorded. */
    val radiusM: Double get() = (diameterMm ?: 100).coerceAtLeast(10) / 2000.0
}
