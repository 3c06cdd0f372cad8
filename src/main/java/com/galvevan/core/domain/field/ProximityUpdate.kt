package com.galvevan.core.domain.field

/**
 * Result of one proximity step: the nearest pin, and the hit to announce when one
 * should be announced.
 */
data class ProximityUpdate(val nearest: ProximityHit?, val announce: ProximityHit?)
