/*
 * Dead-reckoned position plus the step count, fix age and confidence it rests on.
 */
package com.galvevan.core.domain.ins

data class DrEstimate(
    val eastM: Double,
    val northM: Double,
    val steps: Int,
    val ageMs: Long,
    val confidence: Double,
)
