package com.galvevan.core.rtk.api

import com.galvevan.core.common.Outcome
import kotlinx.coroutines.flow.StateFlow

/**
 * App 层使用的 RTK 数据源抽象。让 ViewModel 依赖此接口而非具体实现，可单测、可换源。
 */
interface RtkSource {
    /** 最新解。 */
    val fix: StateFlow<RtkFix?>

    /** 最新卫星观测。 */
    val satellites: StateFlow<SatelliteStatus?>

    /** 连接阶段信号（见 [RtkLinkState]）。 */
    val linkState: StateFlow<RtkLinkState>

    /**
     * 按 [config] 建立连接并开始侦听接收机输出。
     *
     * @return [Outcome.Success] 成功；[Outcome.Failure] 携带 [com.galvevan.core.common.FailureReason]。
     */
    suspend fun start(config: RtkConfig): Outcome<Unit>

    /** 关闭连接。 */
    suspend fun stop()
}
