/*
 * String codes placed in FailureReason when calibration input is rejected or a solve fails.
 */
package com.galvevan.core.domain.calibration

/** 校准纯求解的拒绝/失败 code。纯值。 */
object CalibrationFailureCodes {
    const val INVALID_INPUT = "InvalidInput"
    const val COINCIDENT_POINTS = "CoincidentPoints"
    const val DUPLICATE_NAME = "DuplicateName"
    const val MISSING_KNOWN = "MissingKnown"
}
