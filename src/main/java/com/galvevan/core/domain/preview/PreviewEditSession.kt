/*
 * Contract for a segment edit session whose state is published through the snapshot StateFlow,
 * with calls that select, drag, insert, undo, redo and save.
 */
package com.galvevan.core.domain.preview

import com.galvevan.core.domain.geo.PlanPoint
import kotlinx.coroutines.flow.StateFlow

interface PreviewEditSession {
    val snapshot: StateFlow<PreviewEditSnapshot>
    fun start(segmentName: String)
    fun stop()
    fun selectHandle(index: Int?)
    fun dragHandleToPlan(index: Int, point: PlanPoint)
    fun insertPointAtPlan(point: PlanPoint)
    fun setAddArmed(armed: Boolean)
    fun undo()
    fun redo()
    fun save()
    fun consumeMessage()
}
