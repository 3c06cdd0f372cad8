package com.galvevan.core.domain.modeling

/**
 * 挂接点 chainage 越界策略。
 *
 * 默认 [CLAMP]：越界落端点再定位，并在结果中标记。
 */
enum class JunctionRangePolicy {
    /** 越出 [0, S_total] 或非有限的点 clamp 到端点，并在 [MaterializedJunction.clamped] 标记。 */
    CLAMP,

    /** 越出范围或非有限的点返回失败（"ChainageOutOfRange" / "NonFiniteChainage"）。 */
    REJECT
}
