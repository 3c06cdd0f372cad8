package com.galvevan.core.domain.drill

/** Es: `12.5 m`, `1.40 km`. */
fun formatDrillDistance(meters: Double): String =
    if (meters < 1000.0) "%.1f m".format(meters) else "%.2f km".format(meters / 1000.0)
