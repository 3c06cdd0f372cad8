package com.galvevan.core.domain.navigation

/**
 * 导航会话状态。
 */
enum class NavState {
    /** 未导航。 */
    IDLE,

    /** 引导进行中。 */
    NAVIGATING,

    /** 已到达终点。 */
    ARRIVED,

    /** 横向偏航超过阈值。 */
    OFF_ROUTE,

    /** RTK 连续不达标。 */
    NO_RTK,
}
