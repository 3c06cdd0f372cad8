package com.galvevan.core.device

import com.galvevan.core.common.FailureReason
import com.galvevan.core.rtk.api.NtripConfig
import com.galvevan.core.rtk.api.RelayConfig

/**
 * 差分来源决策结果。
 */
sealed interface RtkCorrectionDecision {
    /** 关闭差分（[RtkCorrectionMode.NONE]）。 */
    data object Disabled : RtkCorrectionDecision

    /** 手机直连 NTRIP caster（[RtkCorrectionMode.DIRECT_NTRIP]）。 */
    data class DirectNtrip(val config: NtripConfig) : RtkCorrectionDecision

    /** 经服务端中继（[RtkCorrectionMode.SERVER_RELAY]）。 */
    data class ServerRelay(val config: RelayConfig) : RtkCorrectionDecision

    /**
     * 配置无法用于选中的模式。此处为校验失败（缺中继 token、中继基地址解析不出、NTRIP 字段非法）。
     */
    data class Invalid(val reason: FailureReason) : RtkCorrectionDecision
}
