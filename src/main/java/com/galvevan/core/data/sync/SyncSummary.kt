/*
 * What one SyncNowUseCase.syncNow cycle did: the counts pushed and pulled, the conflicts the server
 * reported and the readable errors collected along the way.
 */
package com.galvevan.core.data.sync

/** 一键同步结果汇总。 */
data class SyncSummary(
    val inspectionsPushed: Int,
    val segmentsPushed: Int,
    val changesPushed: Int,
    val segmentsUpdatedDown: Int,
    val protectedSkipped: Int,
    val conflicts: List<SyncConflictRow>,
    val errors: List<String>,
) {
    /** 本轮无任何错误即视为成功。 */
    val succeeded: Boolean get() = errors.isEmpty()
}
