package com.galvevan.core.domain.drift

/** Источник оценки скорости. */
enum class VelocitySource { NONE, POSITION, DOPPLER }
