package com.galvevan.core.domain.calibration

import com.galvevan.core.common.FailureReason

/** 携带 [FailureReason] 的校准求解异常。 */
internal class CalibrationSolveException(val reason: FailureReason) : RuntimeException(reason.detail)
