package com.galvevan.core.domain.navigation

/**
 * 规划终点。
 *
 * - [ByNodeId]：直接按节点 id 规划（不经地点名解析）。
 * - [ByName]：终点以人类可读地点名给出，由 [NodeNameResolver] 解析为唯一节点 id；可选 [circuit] 上下文
 *   与名内 "circuit::name" 命名空间键用于消歧。
 */
sealed interface RouteGoal {
    /** 按节点 id 规划终点。 */
    data class ByNodeId(val nodeId: String) : RouteGoal

    /**
     * 按人类可读地点名规划终点。
     * @property name 地点名；可带 "circuit::name" 命名空间键。
     * @property circuit 非空时按它消歧同名节点。
     */
    data class ByName(val name: String, val circuit: String? = null) : RouteGoal
}
