/*
 * Serializable tag recording how a record's transform parameters were obtained.
 */
package com.galvevan.core.domain.calibration

import kotlinx.serialization.Serializable

/** 变换参数来源。 */
@Serializable
enum class CalibrationMethod {
    OFFSET_SINGLE,
    SIMILARITY_2P,
    MANUAL,
}
