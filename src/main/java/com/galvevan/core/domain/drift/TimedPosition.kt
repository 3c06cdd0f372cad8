package com.galvevan.core.domain.drift

/** Позиция с меткой времени в миллисекундах. */
data class TimedPosition(val timestampMs: Long, val eastM: Double, val northM: Double, val upM: Double)
