package com.galvevan.core.domain.navigation

/** 无路线原因。 */
enum class NoRouteReason {
    /** 起点未知。 */
    UNKNOWN_START,

    /** 终点无法解析为图节点。 */
    UNRESOLVED_GOAL,

    /** 起终点不连通。 */
    NOT_CONNECTED,
}
