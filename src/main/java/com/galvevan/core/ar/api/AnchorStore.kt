package com.galvevan.core.ar.api

import com.galvevan.core.common.Outcome
import com.galvevan.core.common.math.Pose
import kotlinx.coroutines.flow.StateFlow

/**
 * 锚点工厂与内存持有者。
 */
interface AnchorStore {
    /**
     * 响应式锚点列表。
     */
    val anchors: StateFlow<List<AnchorHandle>>

    /**
     * 在给定 pose 创建锚点；失败时返 [Outcome.Err]。
     */
    fun createAnchor(pose: Pose, kind: AnchorKind): Outcome<AnchorHandle>

    /**
     * 返回待持久化的记录列表。
     */
    fun pendingRecords(): List<AnchorRecord>

    /**
     * 装载指定区域的锚点记录。
     */
    suspend fun loadForArea(areaId: String): List<AnchorRecord>

    /**
     * 持久化一条锚点记录。
     */
    suspend fun persist(record: AnchorRecord): Outcome<Unit>

    /**
     * 释放锚点。
     */
    fun detach(handle: AnchorHandle)
}
