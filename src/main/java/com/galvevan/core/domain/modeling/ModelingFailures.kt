/*
 * Collects the string failure codes the modeling domain reports. It wraps a code and an optional
 * human-readable detail into an Outcome.Failure, so callers can compare FailureReason codes
 * against these constants.
 */
package com.galvevan.core.domain.modeling

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome

/** 建模域失败码 → [Outcome.Failure]。 */
object ModelingFailures {
    const val TOO_FEW_POINTS = "TooFewPoints"
    const val EMPTY_POLYLINE = "EmptyPolyline"
    const val INDEX_OUT_OF_RANGE = "IndexOutOfRange"
    const val NOTHING_TO_UNDO = "NothingToUndo"
    const val NOTHING_TO_REDO = "NothingToRedo"
    const val NON_FINITE_CHAINAGE = "NonFiniteChainage"
    const val CHAINAGE_OUT_OF_RANGE = "ChainageOutOfRange"
    /** 端点已锁定。 */
    const val ENDPOINT_LOCKED = "EndpointLocked"

    fun fail(code: String, detail: String? = null): Outcome.Failure = Outcome.Failure(FailureReason(code, detail))
}
