/*
 * Fix quality levels carried by a PositionSample, which defaults to FIXED.
 */
package com.galvevan.core.domain.drift

enum class PositionQuality { FIXED, FLOAT, SINGLE, INVALID }
